/*
 * Runs MainActivity under Robolectric against the local test server. After signing in, it waits
 * for the inspection list and the upload queue MainActivity loads in onCreate, then selects each
 * bottom navigation tab in turn. For each tab it waits for that screen's fragment and checks one
 * visible sign of it, and it ends back on the inspection list.
 */
package dk.taltatix.isynfoto

import android.widget.SearchView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import dk.taltatix.isynfoto.TestSupport.find
import dk.taltatix.isynfoto.TestSupport.screen
import dk.taltatix.isynfoto.TestSupport.signIn
import dk.taltatix.isynfoto.TestSupport.startMain
import dk.taltatix.isynfoto.TestSupport.texts
import dk.taltatix.isynfoto.TestSupport.waitFor
import dk.taltatix.isynfoto.ui.image_upload.ImageUploadFragment
import dk.taltatix.isynfoto.ui.inspections.InspectionsFragment
import dk.taltatix.isynfoto.ui.search.SearchFragment
import dk.taltatix.isynfoto.ui.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs the activity, its looper and views on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun bottomNavigationShowsEachScreen() {
        // Makes App's user set before the activity starts, so the first screen can load
        // inspections.
        signIn()
        val main = startMain()
        assertTrue(main.screen() is InspectionsFragment)
        val list = main.findViewById<RecyclerView>(android.R.id.list)
        // The list loads in the background; waitFor runs the main looper until rows arrive.
        waitFor("the inspection list") { (list.adapter?.itemCount ?: 0) > 0 }
        // The upload queue is loaded at start, before the upload tab is opened.
        waitFor("the upload queue") { main.viewModels<MainViewModel>().value.uploadTasks.value != null }

        val navigation = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // Setting selectedItemId acts as a tap, which NavigationUI turns into navigation to that
        // destination.
        navigation.selectedItemId = R.id.navigation_search
        // The SearchView is looked up in the whole window, action bar included.
        waitFor("the search screen") { main.screen() is SearchFragment && find(main.window.decorView, SearchView::class.java) != null }
        // setupActionBarWithNavController sets the title from the shown destination.
        assertEquals("Søg", main.supportActionBar!!.title.toString())

        navigation.selectedItemId = R.id.navigation_upload
        waitFor("the upload screen") { main.screen() is ImageUploadFragment }
        // No pictures were queued in this test, so the upload screen shows its empty-queue text.
        assertTrue(texts(main.screen().requireView()).contains("Der er ingen billeder i kø"))

        navigation.selectedItemId = R.id.navigation_settings
        waitFor("the settings screen") { main.screen() is SettingsFragment }
        assertNotNull(main.findViewById(R.id.logout_button))

        navigation.selectedItemId = R.id.navigation_inspections
        waitFor("the inspection list") { main.screen() is InspectionsFragment }
    }
}
