/*
 * Checks that InspectionsAdapter merges groups that share a title, and that its row count and view
 * types follow which groups are open. A Robolectric activity supplies a real NavController and
 * fragment manager for the constructor. The test then taps headers through onHeaderClick and reads
 * itemCount and getItemViewType after each tap, so each assertion depends on the folding left by
 * the tap before it.
 */
package dk.taltatix.isynfoto.adapters

import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import dk.taltatix.isynfoto.models.inspection.InspectionListGroup
import dk.taltatix.isynfoto.models.inspection.InspectionListItem
import dk.taltatix.isynfoto.models.inspection.InspectionStatus
import dk.taltatix.isynfoto.models.inspection.InspectionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class InspectionsAdapterTest {

    /**
     * Builds one finished move-in item per id. All of them share Date(0), so only the strings made
     * from the id tell them apart.
     */
    private fun items(vararg ids: Long) = ArrayList(ids.map {
        InspectionListItem(it, "cdlt-$it", "Adresse $it", InspectionType.MoveIn, InspectionStatus.Done, Date(0))
    })

    @Test
    fun groupsWithTheSameTitleMergeAndRowsFollowTheFolding() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val groups = arrayListOf(
            InspectionListGroup("A", items(1, 2)),
            InspectionListGroup("B", items(3)),
            InspectionListGroup("A", items(4))
        )
        val adapter = InspectionsAdapter(groups, NavController(activity), activity.supportFragmentManager)

        // A (merged: 1, 2, 4) is open, B is closed
        assertEquals(5, adapter.itemCount)
        // Type 0 is a header row and type 1 an inspection row. The rows are header A, the three
        // merged items 1, 2 and 4, then header B with no rows under it because B starts closed.
        assertEquals(listOf(0, 1, 1, 1, 0), (0 until 5).map { adapter.getItemViewType(it) })
        assertTrue(adapter.isExpanded(0))
        assertFalse(adapter.isExpanded(4))

        // Opening B at position 4 adds its one item, so 5 + 1 = 6. Closing A at position 0 then
        // drops its three items, so 6 − 3 = 3, leaving header A, header B and item 3.
        adapter.onHeaderClick(4)
        assertEquals(6, adapter.itemCount)
        adapter.onHeaderClick(0)
        assertEquals(3, adapter.itemCount)
        assertEquals(listOf(0, 0, 1), (0 until 3).map { adapter.getItemViewType(it) })
    }
}
