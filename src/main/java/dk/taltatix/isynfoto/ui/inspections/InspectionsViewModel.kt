package dk.taltatix.isynfoto.ui.inspections

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson

import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.models.InspectionListGroupModel
import dk.taltatix.isynfoto.models.filter.Filter
import dk.taltatix.isynfoto.models.filter.InspectionFilterStatus
import dk.taltatix.isynfoto.models.filter.InspectionGrouping
import dk.taltatix.isynfoto.models.filter.InspectionSorting
import dk.taltatix.isynfoto.models.inspection.InspectionListGroup
import dk.taltatix.isynfoto.services.AppService
import dk.taltatix.isynfoto.services.OnResponseListener

/**
 * ViewModel for the inspection list page.
 */
class InspectionsViewModel : ViewModel() {

    /**
     * Set to null when a fetch fails, so observers must handle a null list as well as an empty
     * one.
     */
    val inspectionsList = MutableLiveData<ArrayList<InspectionListGroup>>()
    var isRefreshing = MutableLiveData<Boolean>()
    val failedMessage = MutableLiveData<String>()
    val isShowingDialog = MutableLiveData<Boolean>()

    // Informs whether the currently set filter is valid
    val isCurrentFilterValid = MutableLiveData<Boolean>()
    // Informs whether the last call to setFilter changed the filter
    val isNewFilterState = MutableLiveData<Boolean>()

    // Holds the current filter value
    var filter: Filter

    init {
        // Start by setting the current filter to defaults
        filter = Filter()

        // Start with no refresh running and an empty list, so observers see a defined state before
        // the first fetch.
        isRefreshing.value = false
        isNewFilterState.value = false
        inspectionsList.value = ArrayList()
    }

    /**
     * Retrieves all inspections
     *
     * @param activity Needs the activity to handle UI related actions on the UI thread
     */
    fun getInspections(activity: Activity) {
        // Cleared again on both success and failure, so a progress indicator bound to it always
        // stops.
        isRefreshing.value = true

        AppService.instance.getInspections(filter, object: OnResponseListener<InspectionListGroupModel> {
            override fun onSuccess(result: InspectionListGroupModel) {
                // The callback may run off the main thread, and LiveData.value may only be set on
                // the main thread.
                activity.runOnUiThread {
                    inspectionsList.value = result
                    // A success ends an earlier failure, so its message no longer shows.
                    failedMessage.value = null
                    isRefreshing.value = false
                }
            }

            override fun onFailure(message: String?) {
                Log.w("InspectionsViewModel", "Failed to retrieve inspections: $message")
                activity.runOnUiThread {
                    // The list is cleared before the error message is posted, so old results are
                    // not shown next to the error.
                    inspectionsList.value = null
                    failedMessage.value = activity.applicationContext.getString(R.string.error_failed_inspections)
                    isRefreshing.value = false
                }
            }

        })
    }

    /**
     * Applies and saves the values only when at least one differs from the current filter;
     * isNewFilterState tells the caller whether a reload is needed.
     */
    fun setFilter(statusFilter: InspectionFilterStatus, movein: Boolean, deficiency: Boolean, moveout: Boolean,
                  groupingFilter: InspectionGrouping, sortingFilter: InspectionSorting, activity: FragmentActivity) {
        // Compare the new filter values with old ones
        if (compareOldFilterWithNew(statusFilter, movein, deficiency, moveout, groupingFilter, sortingFilter, filter)) {
            // Set the current filter object to the new values
            filter.status = statusFilter
            filter.includeMoveIn = movein
            filter.includeMoveOut = moveout
            filter.includeDeficiency = deficiency
            filter.grouping = groupingFilter
            filter.sorting = sortingFilter

            // Save the current filter object
            val sharedPref = activity.getSharedPreferences(activity.resources.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            // Serialized after all fields are updated, so the stored JSON holds the new values
            // that getFilter reads back.
            val jsonString = Gson().toJson(filter)
            editor.putString(activity.resources.getString(R.string.SHARED_PREFS_FILTER), jsonString)
            editor.apply()

            isNewFilterState.value = true
            return
        }

        // Nothing changed, so nothing is saved.
        isNewFilterState.value = false
    }

    /**
     * Compares the new filter values to the currently used filter to check if any changes have been made
     */
    private fun compareOldFilterWithNew(status: InspectionFilterStatus, moveIn: Boolean, deficiency: Boolean, moveOut: Boolean,
                                        grouping: InspectionGrouping, sorting: InspectionSorting, filter: Filter): Boolean {
        // If one of the filter values don't match, the new filter is valid
        if(status != filter.status
            || moveIn != filter.includeMoveIn
            || deficiency != filter.includeDeficiency
            || moveOut != filter.includeMoveOut
            || grouping != filter.grouping
            || sorting != filter.sorting)
            // Any single differing field counts as a change; identical values return false.
            return true

        return false
    }

    /**
     * Retrieves the saved filter
     *
     * @param activity Needed to be able to retrieve shared preferences
     */
    fun getFilter(activity: FragmentActivity) {
        // Fetch the saved filter object
        val sharedPref = activity.getSharedPreferences(activity.resources.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE)
        // The empty string is the default when no filter has been saved yet.
        val stringJson = sharedPref.getString(activity.resources.getString(R.string.SHARED_PREFS_FILTER), "")

        if (stringJson != null && !stringJson.isEmpty())
            // Replaces the whole filter object; when nothing is stored, the defaults set in init
            // stay in place.
            filter = Gson().fromJson(stringJson, Filter::class.java)
    }
}
