/*
 * Runs the filter dialog inside a started MainActivity against the stub server. It opens the
 * dialog from the toolbar menu, changes the status and type switches, and accepts through the
 * dialog's own toolbar. It then checks the filter saved as JSON under "filter", the reloaded list
 * and the toolbar's filter icon. A second test signs in as a user with fewer inspection types, to
 * check that unavailable switches are hidden and that at least one type must stay on.
 */
package dk.taltatix.isynfoto.ui.filter

import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import dk.taltatix.isynfoto.MainActivity
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.TestSupport.prefs
import dk.taltatix.isynfoto.TestSupport.signIn
import dk.taltatix.isynfoto.TestSupport.startMain
import dk.taltatix.isynfoto.TestSupport.texts
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.models.filter.Filter
import dk.taltatix.isynfoto.models.filter.InspectionFilterStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class FilterDialogFragmentTest {

    /**
     * The dialog is added under the tag "inspections". Waiting until its view exists means the
     * fragment transaction has run before the cast.
     */
    private fun openFilter(main: MainActivity): FilterDialogFragment {
        shadowOf(main).clickMenuItem(R.id.filter)
        waitFor("the filter") { main.supportFragmentManager.findFragmentByTag("inspections")?.view != null }
        return main.supportFragmentManager.findFragmentByTag("inspections") as FilterDialogFragment
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.switch(id: Int) = findViewById<SwitchCompat>(id)

    /**
     * Runs the accept item of the dialog's toolbar menu and returns whether it was handled. It
     * returns false when accept is refused.
     */
    private fun View.accept() = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.accept, 0)

    /**
     * Reads which drawable resource the toolbar's filter icon was built from, to tell the plain
     * icon from the solid one.
     */
    private fun MainActivity.filterIcon() =
        shadowOf(findViewById<Toolbar>(R.id.action_bar).menu.findItem(R.id.filter).icon).createdFromResId

    @Test
    fun acceptSavesTheFilterAndReloadsTheList() {
        signIn()
        val main = startMain()
        val list = main.findViewById<RecyclerView>(android.R.id.list)
        waitFor("the inspection list") { list.childCount > 0 }
        assertEquals(R.drawable.ic_filter, main.filterIcon())
        val view = openFilter(main).requireView()
        // The default status, grouping and sort are all inspections, no grouping, and inspection
        // date.
        assertEquals(listOf("Alle syn", "Ingen gruppering", "Synsdato"), listOf(R.id.status_value, R.id.group_value, R.id.sort_value).map { view.text(it) })

        // Status in its dialog: finished inspections
        view.findViewById<View>(R.id.status_container).performClick()
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 2 in the status choice is finished inspections. The positive button confirms it,
        // and idling the main looper lets the choice reach the dialog's label.
        shadowOf(choice.listView).performItemClick(2)
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Afsluttede syn", view.text(R.id.status_value))
        view.switch(R.id.deficiency).isChecked = false

        assertTrue(view.accept())
        val saved = Gson().fromJson(prefs().getString("filter", null), Filter::class.java)
        // The saved filter differs from the Filter defaults only in deficiency switched off and
        // status Done.
        assertEquals(Filter(includeDeficiency = false, status = InspectionFilterStatus.Done), saved)
        // The 5 rows are the hidden header of the single group plus four finished inspections.
        // drop(1) skips the header, and every other row must read "Afsluttet".
        waitFor("the filtered list") { list.adapter?.itemCount == 5 }
        assertTrue((0 until list.childCount).drop(1).all { texts(list.getChildAt(it)).contains("Afsluttet") })
        // A filter that differs from the defaults swaps in the solid icon.
        assertEquals(R.drawable.ic_filter_solid, main.filterIcon())

        // Reset brings the defaults back
        val again = openFilter(main).requireView()
        assertEquals("Afsluttede syn", again.text(R.id.status_value))
        // Reset puts the defaults back into the open dialog's views without saving.
        again.findViewById<View>(R.id.reset_button).performClick()
        assertEquals("Alle syn", again.text(R.id.status_value))
        assertTrue(again.switch(R.id.deficiency).isChecked)
    }

    @Test
    fun onlyAccessibleTypesShowAndNoTypeIsRefused() {
        // The "flytning" user sees no deficiency switch, only the move-in and move-out switches.
        signIn("flytning", "kode2")
        val main = startMain()
        val fragment = openFilter(main)
        val view = fragment.requireView()
        assertEquals(View.GONE, view.switch(R.id.deficiency).visibility)
        assertEquals(View.VISIBLE, view.switch(R.id.movein).visibility)

        view.switch(R.id.movein).isChecked = false
        view.switch(R.id.moveout).isChecked = false
        val title = view.findViewById<TextView>(R.id.filter_inspection_container)
        // With both visible switches off, the title becomes a red warning. Accept then returns
        // false, the dialog stays added and no filter is stored.
        assertEquals("Vælg mindst én synstype", title.text.toString())
        assertEquals(Color.RED, title.currentTextColor)
        assertFalse(view.accept())
        assertTrue(fragment.isAdded)
        assertEquals(null, prefs().getString("filter", null))

        view.switch(R.id.moveout).isChecked = true
        // Turning one type back on restores the normal title.
        assertEquals("Synstyper", title.text.toString())
    }
}
