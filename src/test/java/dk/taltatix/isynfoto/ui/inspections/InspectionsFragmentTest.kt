/*
 * Runs the inspections list in MainActivity against the stub server. Filters are written straight
 * into preferences before the activity starts, which then shows the list that filter selects. The
 * tests cover folding groups, the hidden header of a single group, pull-to-refresh fetching again,
 * and the empty texts for a failed and an empty answer. Rows are compared through their visible
 * texts, so laid-out children matter, not just the adapter count.
 */
package dk.taltatix.isynfoto.ui.inspections

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import dk.taltatix.isynfoto.App
import dk.taltatix.isynfoto.MainActivity
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.TestSupport.prefs
import dk.taltatix.isynfoto.TestSupport.screen
import dk.taltatix.isynfoto.TestSupport.signIn
import dk.taltatix.isynfoto.TestSupport.startMain
import dk.taltatix.isynfoto.TestSupport.stub
import dk.taltatix.isynfoto.TestSupport.texts
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.models.filter.Filter
import dk.taltatix.isynfoto.models.filter.InspectionGrouping
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class InspectionsFragmentTest {

    /**
     * Stores the filter as JSON under "filter", the key the filter dialog saves to. commit writes
     * synchronously, so the value is there before startMain.
     */
    private fun saveFilter(filter: Filter) = prefs().edit().putString("filter", Gson().toJson(filter)).commit()

    private fun MainActivity.list() = findViewById<RecyclerView>(android.R.id.list)

    /**
     * The visible texts of each laid-out row, row by row.
     */
    private fun MainActivity.rowTexts(): List<List<String>> = (0 until list().childCount).map { texts(list().getChildAt(it)) }

    private fun startAndWait(): MainActivity {
        val main = startMain()
        waitFor("the inspection list") { main.list().childCount > 0 }
        return main
    }

    /** Pulls the list down, as the user does to fetch it again. */
    private fun MainActivity.pull(): SwipeRefreshLayout {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
        // running the screen's refresh code without a drag gesture.
        val refresh = findViewById<SwipeRefreshLayout>(R.id.refresh_view)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return refresh
    }

    @Test
    fun listShowsTheInspectionsOfTheSavedFilterInFoldingGroups() {
        signIn()
        saveFilter(Filter(grouping = InspectionGrouping.InspectionStatus))
        val main = startAndWait()
        // The first group is open: its header, its six inspections newest first, then the closed group.
        assertEquals(8, main.list().adapter!!.itemCount)
        val rows = main.rowTexts()
        assertEquals(listOf("Igangværende syn", "6"), rows[0])
        // An inspection row shows the address, a number code, the formatted date and the status
        // text.
        assertEquals(listOf("Åboulevarden 7, 4., 8000 Aarhus C", "2-21-110-2", "Wed 16-12-2026", "I gang"), rows[1])
        // The first inspection's icon was built from the move-in drawable.
        assertEquals(R.drawable.ic_movein, shadowOf(main.list().getChildAt(1).findViewById<AppCompatImageView>(R.id.image).drawable).createdFromResId)
        assertEquals(listOf("Afsluttede syn", "6"), rows[7])

        // Opening the second group adds its six rows (8 + 6 = 14). Closing the first removes six
        // again (14 − 6 = 8).
        main.list().getChildAt(7).performClick()
        assertEquals(14, main.list().adapter!!.itemCount)
        main.list().getChildAt(0).performClick()
        assertEquals(8, main.list().adapter!!.itemCount)
    }

    @Test
    fun singleGroupHidesItsHeaderAndPullToRefreshFetchesAgain() {
        signIn()
        val main = startAndWait()
        // With no grouping, the single header is still row 0 in the adapter but is GONE, so 13 = 1
        // header + 12 inspections.
        assertEquals(View.GONE, main.list().getChildAt(0).visibility)
        assertEquals(13, main.list().adapter!!.itemCount)

        val fragment = main.screen() as InspectionsFragment
        val adapter = fragment.inspectionsAdapter
        // Counts GetInspections requests before the pull. Afterwards exactly one more has been
        // made, and the fragment holds a new adapter object.
        val fetches = stub.requests.count { it.endsWith("GetInspections") }
        val refresh = main.pull()
        waitFor("the list again") { fragment.inspectionsAdapter !== adapter && !refresh.isRefreshing }
        assertEquals(fetches + 1, stub.requests.count { it.endsWith("GetInspections") })
    }

    @Test
    fun failedAndEmptyAnswersShowTheirStates() {
        val user = signIn()
        // With the access token "expired" the fetch fails, and the empty text shows the failure
        // message.
        App.setUser(user.copy(accessToken = "expired"))
        var main = startMain()
        waitFor("the failure") { main.findViewById<TextView>(R.id.empty).visibility == View.VISIBLE }
        assertEquals("Synene kunne ikke hentes", main.findViewById<TextView>(R.id.empty).text.toString())

        // The server answers again: the rows come back without the failure.
        App.setUser(user)
        val refresh = main.pull()
        waitFor("the list again") { main.list().childCount > 0 && !refresh.isRefreshing }
        assertEquals(13, main.list().adapter!!.itemCount)
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.empty, R.id.empty_icon).map { main.findViewById<View>(it).visibility })

        // All three types are off, a choice the filter dialog refuses, so it is written directly.
        // A new activity started on it shows "Der er ingen syn" with 0 items.
        saveFilter(Filter(includeMoveIn = false, includeDeficiency = false, includeMoveOut = false))
        main = startMain()
        waitFor("the empty state") { main.findViewById<TextView>(R.id.empty).visibility == View.VISIBLE }
        assertEquals("Der er ingen syn", main.findViewById<TextView>(R.id.empty).text.toString())
        assertTrue(main.list().adapter!!.itemCount == 0)
    }
}
