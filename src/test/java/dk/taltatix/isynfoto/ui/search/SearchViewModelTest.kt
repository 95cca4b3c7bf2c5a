/*
 * Calls SearchViewModel.search directly, with a plain FragmentActivity as context. It checks that
 * a query shorter than three characters after trimming fails at once with the hint and an empty
 * list. It also checks that a query differing only in case from the last one sends no second
 * request.
 */
package dk.taltatix.isynfoto.ui.search

import androidx.fragment.app.FragmentActivity
import dk.taltatix.isynfoto.TestSupport.signIn
import dk.taltatix.isynfoto.TestSupport.stub
import dk.taltatix.isynfoto.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {

    private fun searches() = stub.requests.count { it.contains("GetInspectionsBySearch") }

    @Test
    fun shortOrRepeatedQueriesSendNothing() {
        signIn()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val viewModel = SearchViewModel()
        val before = searches()

        // " ab " is four characters long but only two once trimmed, and the failure shows that the
        // length check applies to the trimmed text.
        viewModel.searchQuery.value = " ab "
        viewModel.search(activity)
        assertEquals("Skriv mindst 3 tegn for at søge", viewModel.failedMessage.value)
        assertEquals(0, viewModel.inspectionsList.value!!.size)

        viewModel.searchQuery.value = "allé"
        viewModel.search(activity)
        waitFor("the hits") { viewModel.inspectionsList.value!!.size == 4 }

        // isSearching stays false right after the call and only one request was sent across the
        // whole test, so "ALLÉ" counts as the same query as "allé".
        viewModel.searchQuery.value = "ALLÉ"
        viewModel.search(activity)
        assertFalse(viewModel.isSearching.value!!)
        assertEquals(before + 1, searches())
    }
}
