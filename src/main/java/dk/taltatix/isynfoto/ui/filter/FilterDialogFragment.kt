/*
 * Presents a full-screen filter editor for the inspection list, sharing the activity-scoped
 * InspectionsViewModel with the screen that opened it. On view creation it copies the view model's
 * current filter into local fields and switches. The user then changes status, grouping and
 * sorting through single-choice alert dialogs and toggles the inspection-type switches. Each
 * switch change writes validity into isCurrentFilterValid, whose observer recolors the header. The
 * accept item writes the filter back through setFilter only while that state is valid, and both
 * exit paths clear isShowingDialog before dismissing.
 */
package dk.taltatix.isynfoto.ui.filter

import android.graphics.Color
import android.view.ContextThemeWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import dk.taltatix.isynfoto.App
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.models.filter.Filter
import dk.taltatix.isynfoto.models.filter.InspectionFilterStatus
import dk.taltatix.isynfoto.models.filter.InspectionGrouping
import dk.taltatix.isynfoto.models.filter.InspectionSorting
import dk.taltatix.isynfoto.ui.inspections.InspectionsViewModel

import kotlinx.android.synthetic.main.dialogfragment_filter.*

class FilterDialogFragment : DialogFragment() {

    // Assigned in onCreateView, which runs before onViewCreated and every listener that reads it.
    private lateinit var viewModel: InspectionsViewModel
    // Working copies of the filter choices. They reach the view model only on accept, so leaving
    // through the navigation button discards them.
    private var statusFilter = InspectionFilterStatus.All
    private var groupingFilter = InspectionGrouping.None
    private var sortingFilter =  InspectionSorting.Date
    private var checkedStatusItem: Int = 0
    private var checkedGroupingItem: Int = 0
    private var checkedSortingItem: Int = 0
    // Copied from isCurrentFilterValid at the end of every checkSwitchStates call. closeDialog
    // reads it to decide whether to accept.
    private var isValid: Boolean = true

    private fun setValidState() {
        filter_inspection_container.text = getString(R.string.filter_inspection_container_title)
        filter_inspection_container.setTextColor(resources.getColor(R.color.colorTextPrimary))
    }

    private fun setInvalidState() {
        filter_inspection_container.text = getString(R.string.invalid_filter_types)
        filter_inspection_container.setTextColor(Color.RED)
    }

    // Returning the style here applies it to the dialog this fragment creates.
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    // The dialog window exists by onStart, so setting its size here makes the dialog fill the
    // screen instead of wrapping its content.
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setWindowAnimations(R.style.AppTheme_Slide)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialogfragment_filter, container, false)
        // Because it is scoped to the activity, this is the same instance the inspections screen
        // holds, which is how setFilter and isShowingDialog reach it.
        viewModel = ViewModelProviders.of(requireActivity()).get(InspectionsViewModel::class.java)
        // LiveData calls the observer only once viewLifecycleOwner is started, which is after
        // onViewCreated. By then the synthetic lookup of filter_inspection_container can resolve.
        viewModel.isCurrentFilterValid.observe(viewLifecycleOwner, Observer { valid ->
            if (valid) setValidState()
            else setInvalidState()
        })
        // Back press and outside touches do not close the dialog, so only the two toolbar paths
        // close it, and both reset isShowingDialog.
        isCancelable = false
        setHasOptionsMenu(true)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the find/set calls below, which read the status, grouping and sorting
        // fields assigned here.
        setupFilterValues(viewModel.filter)

        toolbar.setTitle(R.string.filter_title)
        toolbar.setTitleTextColor(Color.WHITE)

        // Closes without saving, leaving the view model's filter unchanged.
        toolbar.setNavigationOnClickListener {
            viewModel.isShowingDialog.value = false
            dismiss()
        }

        // Returns closeDialog's result for accept. When the filter is invalid that result is
        // false, and the dialog stays open.
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.accept -> {
                   closeDialog()
                }
                else -> false
            }
        }

        status_container.setOnClickListener {
            onStatusClicked()
        }
        checkedStatusItem = findStatusItem(statusFilter)
        setStatusValue(statusFilter)

        group_container.setOnClickListener {
            onGroupClicked()
        }
        checkedGroupingItem = findGroupItem(groupingFilter)
        setGroupValue(groupingFilter)

        sort_container.setOnClickListener {
            onSortClicked()
        }
        checkedSortingItem = findSortingItem(sortingFilter)
        setSortingValue(sortingFilter)


        // These listeners are added after setupFilterValues checks the switches, so loading the
        // filter does not fire them. The explicit checkSwitchStates call below covers the initial
        // state.
        movein.setOnCheckedChangeListener { _, _ -> checkSwitchStates() }
        moveout.setOnCheckedChangeListener { _, _ -> checkSwitchStates() }
        deficiency.setOnCheckedChangeListener { _, _ -> checkSwitchStates() }
        reset_button.setOnClickListener{ resetFilterState() }

        // Hidden switches are forced off before validity is computed. For example, if the stored
        // filter includes only move-in but the user may access only deficiency, all three switches
        // end up off, the filter is invalid and the header turns red.
        checkSwitchesVisibility()
        checkSwitchStates()
    }



    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is inflated into this fragment's own toolbar, whose click listener handles the
        // accept item. It is cleared first, so a menu rebuilt by the host shows one accept item.
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.filter_menu)
    }

    private fun setupFilterValues(filter: Filter) {
        statusFilter = filter.status
        groupingFilter = filter.grouping
        sortingFilter = filter.sorting
        movein.isChecked = filter.includeMoveIn
        deficiency.isChecked = filter.includeDeficiency
        moveout.isChecked = filter.includeMoveOut
    }

    // Saves the working values plus the current switch states through setFilter and closes. When
    // isValid is false it does nothing and returns false to the menu listener.
    private fun closeDialog(): Boolean {
        return if(isValid){
            val includeMoveIn = movein.isChecked
            val includeDeficiency = deficiency.isChecked
            val includeMoveOut = moveout.isChecked
            viewModel.setFilter(statusFilter, includeMoveIn, includeDeficiency, includeMoveOut, groupingFilter, sortingFilter, requireActivity())
            viewModel.isShowingDialog.value = false
            dismiss()
            true
        } else {
            false
        }
    }

    // The filter is only valid when at least one inspection type is selected
    private fun checkSwitchStates(){
        // Setting the value notifies the active observer immediately, so the header text and color
        // update on every switch change.
        viewModel.isCurrentFilterValid.value = movein.isChecked || moveout.isChecked || deficiency.isChecked
        // Reads back the value just written. It cannot be null here, because it was assigned on
        // the previous line.
        isValid = viewModel.isCurrentFilterValid.value!!
    }

    // Runs on each view creation. A switch hidden here stays unchecked, because resetFilterState
    // also forces inaccessible types off.
    private fun checkSwitchesVisibility(){
        if(!App.user?.userSettings?.canAccess?.deficiency!!){
            deficiency.visibility = View.GONE
            deficiency.isChecked = false
        }
        if(!App.user?.userSettings?.canAccess?.moveIn!!){
            movein.visibility = View.GONE
            movein.isChecked = false
        }
        if(!App.user?.userSettings?.canAccess?.moveOut!!){
            moveout.visibility = View.GONE
            moveout.isChecked = false
        }
    }

    // Takes its defaults from a new Filter() and changes only the dialog's state; nothing reaches
    // the view model until accept. Each isChecked change fires checkSwitchStates, so validity
    // follows the reset. Types the user cannot access stay off whatever their default.
    private fun resetFilterState(){
        val filterToReset = Filter()
        statusFilter = filterToReset.status
        setStatusValue(statusFilter)

        groupingFilter = filterToReset.grouping
        setGroupValue(groupingFilter)

        sortingFilter = filterToReset.sorting
        setSortingValue(sortingFilter)

        if(!App.user?.userSettings?.canAccess?.moveIn!!){
            movein.isChecked = false
        } else{
            movein.isChecked = filterToReset.includeMoveIn
        }

        if(!App.user?.userSettings?.canAccess?.deficiency!!){
            deficiency.isChecked = false
        } else{
            deficiency.isChecked = filterToReset.includeDeficiency
        }

        if(!App.user?.userSettings?.canAccess?.moveOut!!){
            moveout.isChecked = false
        } else{
            moveout.isChecked = filterToReset.includeMoveOut
        }
    }

    // The index must match the position of the same option in the types array in onStatusClicked,
    // because it becomes the preselected item there.
    private fun findStatusItem(statusFilter: InspectionFilterStatus): Int {
        return when (statusFilter) {
            InspectionFilterStatus.All -> 0
            InspectionFilterStatus.Ongoing -> 1
            InspectionFilterStatus.Done -> 2
        }
    }

    // Must match the order of the types array in onGroupClicked.
    private fun findGroupItem(groupingFilter: InspectionGrouping): Int {
        return when (groupingFilter) {
            InspectionGrouping.None -> 0
            InspectionGrouping.InspectionStatus -> 1
            InspectionGrouping.InspectionType -> 2
        }
    }

    // Must match the order of the types array in onSortClicked.
    private fun findSortingItem(sortingFilter: InspectionSorting): Int {
        return when (sortingFilter) {
            InspectionSorting.Date -> 0
            InspectionSorting.InspectionStatus -> 1
            InspectionSorting.InspectionType -> 2
        }
    }


    // Shows the chosen status under the status row. It is called on load, on reset and after an OK
    // in the choice dialog.
    private fun setStatusValue(statusFilter: InspectionFilterStatus) {
        status_value.text = when (statusFilter) {
            InspectionFilterStatus.All -> getString(R.string.filter_all_inspections)
            InspectionFilterStatus.Ongoing -> getString(R.string.fitler_ongoing_inspection)
            InspectionFilterStatus.Done -> getString(R.string.filter_done_inspection)
        }
    }

    private fun setGroupValue(groupingFilter: InspectionGrouping) {
        group_value.text = when (groupingFilter) {
            InspectionGrouping.None -> getString(R.string.filter_no_grouping)
            InspectionGrouping.InspectionStatus -> getString(R.string.filter_inspecting_status)
            InspectionGrouping.InspectionType -> getString(R.string.filter_inspection_type)
        }
    }

    private fun setSortingValue(sortingFilter: InspectionSorting) {
        sort_value.text = when (sortingFilter) {
            InspectionSorting.Date -> getString(R.string.filter_inspection_date)
            InspectionSorting.InspectionStatus -> getString(R.string.filter_inspection_status)
            InspectionSorting.InspectionType -> getString(R.string.filter_inspection_type)
        }
    }


    // The choice dialog preselects the current status. checkedItem is a local captured by both
    // lambdas, so tapping a row only records the index. Nothing changes until OK, and cancel
    // leaves statusFilter as it was.
    private fun onStatusClicked() {
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))
        builder.setTitle(getString(R.string.alert_choose_status))
        val types = arrayOf(
            getString(R.string.filter_all_inspections),
            getString(R.string.fitler_ongoing_inspection),
            getString(R.string.filter_done_inspection)
        )
        var checkedItem: Int = findStatusItem(statusFilter)
        builder.setSingleChoiceItems(types, checkedItem) { _, which ->
            checkedItem = which
        }

        // Maps the index back to the enum in the same order as findStatusItem. An index outside
        // 0..2 falls back to All, so selecting Done (index 2) yields Done and anything else
        // unknown yields All.
        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            statusFilter = when (checkedItem) {
                0 -> InspectionFilterStatus.All
                1 -> InspectionFilterStatus.Ongoing
                2 -> InspectionFilterStatus.Done
                else -> InspectionFilterStatus.All
            }
            setStatusValue(statusFilter)
        }
        builder.setNegativeButton(getString(R.string.cancel), null)
        val dialog = builder.create()
        dialog.show()
    }

    // Same pattern as onStatusClicked for grouping: the current value is preselected and the
    // choice is applied only on OK.
    private fun onGroupClicked() {
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))
        builder.setTitle(getString(R.string.alert_choose_status))
        val types = arrayOf(
            getString(R.string.filter_no_grouping),
            getString(R.string.filter_inspecting_status),
            getString(R.string.filter_inspection_type)
        )
        var checkedItem: Int = findGroupItem(groupingFilter)
        builder.setSingleChoiceItems(types, checkedItem) { _, which ->
            checkedItem = which
        }

        // An index outside 0..2 falls back to None, the same value Filter() supplies on reset.
        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            groupingFilter = when (checkedItem) {
                0 -> InspectionGrouping.None
                1 -> InspectionGrouping.InspectionStatus
                2 -> InspectionGrouping.InspectionType
                else -> InspectionGrouping.None
            }
            setGroupValue(groupingFilter)
        }
        builder.setNegativeButton(getString(R.string.cancel), null)
        val dialog = builder.create()
        dialog.show()
    }

    // Same pattern for sorting. The choice becomes the working sortingFilter only on OK, and the
    // view model sees it only when the whole filter is accepted.
    private fun onSortClicked() {
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))
        builder.setTitle(getString(R.string.alert_choose_status))
        val types = arrayOf(
            getString(R.string.filter_inspection_date),
            getString(R.string.filter_inspection_status),
            getString(R.string.filter_inspection_type)
        )
        var checkedItem: Int = findSortingItem(sortingFilter)
        builder.setSingleChoiceItems(types, checkedItem) { _, which ->
            checkedItem = which
        }

        // An index outside 0..2 falls back to Date, which is index 0 in both this array and
        // findSortingItem.
        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            sortingFilter = when (checkedItem) {
                0 -> InspectionSorting.Date
                1 -> InspectionSorting.InspectionStatus
                2 -> InspectionSorting.InspectionType
                else -> InspectionSorting.Date
            }
            setSortingValue(sortingFilter)
        }
        builder.setNegativeButton(getString(R.string.cancel), null)
        val dialog = builder.create()
        dialog.show()
    }

}
