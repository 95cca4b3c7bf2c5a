/*
 * Checks that InspectionsViewModel writes the filter to preferences only when setFilter gets
 * values different from the current ones, and reports that through isNewFilterState. A fresh view
 * model then reads the saved filter back with getFilter. Both view models share the preferences
 * reached through one activity.
 */
package dk.taltatix.isynfoto.ui.inspections

import androidx.fragment.app.FragmentActivity
import dk.taltatix.isynfoto.TestSupport.prefs
import dk.taltatix.isynfoto.models.filter.Filter
import dk.taltatix.isynfoto.models.filter.InspectionFilterStatus
import dk.taltatix.isynfoto.models.filter.InspectionGrouping
import dk.taltatix.isynfoto.models.filter.InspectionSorting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InspectionsViewModelTest {

    @Test
    fun setFilterSavesOnlyAChangeAndGetFilterRestoresIt() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val viewModel = InspectionsViewModel()
        // With nothing saved, getFilter gives the default Filter().
        viewModel.getFilter(activity)
        assertEquals(Filter(), viewModel.filter)

        // These values equal the defaults, so isNewFilterState is false and the "filter" key stays
        // absent.
        viewModel.setFilter(InspectionFilterStatus.All, true, true, true, InspectionGrouping.None, InspectionSorting.Date, activity)
        assertFalse(viewModel.isNewFilterState.value!!)
        assertNull(prefs().getString("filter", null))

        viewModel.setFilter(InspectionFilterStatus.Ongoing, true, false, true, InspectionGrouping.InspectionType, InspectionSorting.InspectionStatus, activity)
        assertTrue(viewModel.isNewFilterState.value!!)

        val restored = InspectionsViewModel()
        restored.getFilter(activity)
        assertEquals(Filter(true, false, true, InspectionFilterStatus.Ongoing, InspectionGrouping.InspectionType, InspectionSorting.InspectionStatus), restored.filter)
        // For Ongoing the JSON holds "CreatedOrStarted", so the stored name differs from the
        // Kotlin constant's name.
        assertTrue(prefs().getString("filter", "")!!.contains("\"status\":\"CreatedOrStarted\""))
    }
}
