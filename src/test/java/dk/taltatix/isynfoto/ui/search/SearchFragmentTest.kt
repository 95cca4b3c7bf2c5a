/*
 * Checks MainActivity's search tab against the stub server. Typing is collapsed into one request
 * after a pause, short queries and queries without hits show a text in the empty view, a refused
 * search shows the server's reason and stops the refresh spinner, and tapping a hit opens the
 * inspection. The tall screen qualifier keeps both hits laid out, since childCount and getChildAt
 * only see views that are laid out.
 */
package dk.taltatix.isynfoto.ui.search

import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.taltatix.isynfoto.MainActivity
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.TestSupport.find
import dk.taltatix.isynfoto.TestSupport.screen
import dk.taltatix.isynfoto.TestSupport.signIn
import dk.taltatix.isynfoto.TestSupport.startMain
import dk.taltatix.isynfoto.TestSupport.stub
import dk.taltatix.isynfoto.TestSupport.texts
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.TestSupport.withExpiredSignIn
import dk.taltatix.isynfoto.ui.view_inspection.ViewInspectionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SearchFragmentTest {

    /**
     * Counts the search requests the stub has recorded; tests compare against a count taken
     * earlier rather than assume zero.
     */
    private fun searches() = stub.requests.count { it.contains("GetInspectionsBySearch") }

    @Test
    fun searchListsTheHitsAfterTheTypingPause() {
        signIn()
        val main: MainActivity = startMain()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_search
        waitFor("the search field") { main.screen() is SearchFragment && find(main.window.decorView, SearchView::class.java) != null }
        val search = find(main.window.decorView, SearchView::class.java)!!
        val list = main.findViewById<RecyclerView>(android.R.id.list)
        val empty = main.findViewById<TextView>(R.id.empty)
        val before = searches()

        // Four setQuery calls in a row without submit must lead to exactly one request, and its
        // query string must hold only the last text, "vest".
        for (typed in listOf("v", "ve", "ves", "vest")) search.setQuery(typed, false)
        waitFor("the hits") { list.childCount == 2 }
        assertEquals(before + 1, searches())
        assertEquals("searchString=vest", stub.requests.last { it.contains("GetInspectionsBySearch") }.substringAfter('?'))
        assertTrue(texts(list.getChildAt(0)).contains("Vestergade 12, 1. tv, 8000 Aarhus C"))
        assertEquals(View.GONE, empty.visibility)

        // "ve" has two characters, so the list must empty and the hint for at least three
        // characters must show.
        search.setQuery("ve", false)
        waitFor("the empty state") { empty.visibility == View.VISIBLE }
        assertEquals("Skriv mindst 3 tegn for at søge", empty.text.toString())
        assertEquals(0, list.adapter!!.itemCount)

        // A query without hits ends on the no-result text rather than on an empty list with no
        // message.
        search.setQuery("Ingen vej 99", false)
        waitFor("no result") { empty.text.toString() == "Søgningen gav intet resultat" }

        // A search the server refuses, here for an expired sign-in, ends with its reason
        withExpiredSignIn {
            search.setQuery("Nørregade", false)
            waitFor("the refusal") { empty.text.toString() == "Unauthorized" }
            // The refresh spinner must be stopped once the refusal text is shown.
            assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.refresh_view).isRefreshing)
        }

        search.setQuery("Park Allé", false)
        waitFor("the hits") { list.childCount == 2 }
        // Clicking the first hit must put a ViewInspectionFragment under the tag viewinspection.
        list.getChildAt(0).performClick()
        waitFor("the inspection") { main.supportFragmentManager.findFragmentByTag("viewinspection") is ViewInspectionFragment }
    }
}
