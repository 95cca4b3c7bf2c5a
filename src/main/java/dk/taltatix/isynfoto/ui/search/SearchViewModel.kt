/*
 * Holds the search state as LiveData observed by the search screen. search checks the query and
 * marks a search as running. It then calls AppService.searchForInspections with a listener, and
 * the listener's callbacks post the result, the message and the end of the search back to the main
 * thread. previousSearchText keeps the same text from being searched twice in a row.
 */
package dk.taltatix.isynfoto.ui.search

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dk.taltatix.isynfoto.App
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.models.InspectionListItemModel
import dk.taltatix.isynfoto.models.inspection.InspectionListItem
import dk.taltatix.isynfoto.services.AppService
import dk.taltatix.isynfoto.services.OnResponseListener

class SearchViewModel : ViewModel() {
    private val _text = MutableLiveData<String>().apply {
        value = "This is dashboard Fragment: ${App.user?.accessToken}"
    }
    val text: LiveData<String> = _text

    /**
     * Replaced by each successful result, or by an empty list when the query is too short.
     */
    val inspectionsList = MutableLiveData<ArrayList<InspectionListItem>>()
    val searchQuery = MutableLiveData<String>()
    val isSearching = MutableLiveData<Boolean>()
    /**
     * An empty string means there is no message to show.
     */
    val failedMessage = MutableLiveData<String>()

    /**
     * Minimum length of the trimmed query before a search runs.
     */
    private val requiredCharactersCount = 3
    /**
     * The query last sent to the service; reset clears it so the same text can be searched again.
     */
    private var previousSearchText = ""

    fun search(activity: FragmentActivity) {
        val text = validateQuery(searchQuery.value, activity)
        if (text != null) {
            isSearching.value = true
            // Recorded when the request is sent, not when the response arrives.
            previousSearchText = text
            val responseListener = object : OnResponseListener<InspectionListItemModel> {
                override fun onSuccess(result: InspectionListItemModel) {
                    // LiveData.value must be set on the main thread, so each callback posts its
                    // updates through runOnUiThread.
                    activity.runOnUiThread {
                        // Set before inspectionsList so that the fragment's list observer reads
                        // the new message when choosing visibility.
                        failedMessage.value = if (result.size == 0) { activity.applicationContext.getString(R.string.no_search_result) } else { "" }
                        isSearching.value = false
                        inspectionsList.value = result
                    }
                }
                override fun onFailure(message: String?) {
                    activity.runOnUiThread {
                        // A null or blank message falls back to the default error string.
                        failedMessage.value = if (message.isNullOrBlank()) { activity.applicationContext.getString(R.string.api_error_default_error) } else message
                        isSearching.value = false
                    }
                }
            }
            AppService.instance.searchForInspections(text, responseListener)
        }
    }

    // Returns the query if a search should run for it, otherwise null
    private fun validateQuery(query: String?, activity: FragmentActivity): String? {
        // Null means nothing has been typed yet, so no search runs.
        if (query == null) { return null }
        query.trim().also {
            // For example, "  ab " trims to "ab" (length 2 < 3). The list is cleared and the
            // empty-state message appears.
            if (it.length < requiredCharactersCount) {
                reset(activity)
                isSearching.value = false
                return null
            }

            // The comparison ignores case and uses the untrimmed text, so "ABC" after "abc" is
            // skipped but "abc " after "abc" is not. The untrimmed query is also what gets
            // returned.
            if (query.equals(previousSearchText, ignoreCase = true)) {
                isSearching.value = false
                return null
            }
        }
        return query
    }

    private fun reset(activity: FragmentActivity) {
        previousSearchText = ""
        failedMessage.value = activity.applicationContext.getString(R.string.search_empty_state)
        // An empty list makes the fragment rebuild an adapter with no rows and show the
        // empty-state message set just above.
        inspectionsList.value = ArrayList()
    }
}
