/*
 * Shows the inspection groups loaded by a view model shared with the activity, with
 * pull-to-refresh and a filter dialog opened from the action bar. onCreateView registers observers
 * on the view model's list, dialog and refresh state. onViewCreated then loads the filter, starts
 * a fetch and shows any list already held. Each new list replaces the adapter completely. When the
 * dialog closes with a new filter state, the menu icon is redrawn and the list is fetched again.
 */
package dk.taltatix.isynfoto.ui.inspections

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.adapters.InspectionsAdapter
import dk.taltatix.isynfoto.models.filter.Filter
import dk.taltatix.isynfoto.models.inspection.InspectionListGroup
import dk.taltatix.isynfoto.ui.filter.FilterDialogFragment

class InspectionsFragment : Fragment() {
    /**
     * Rebuilt on every list change and null until the first list arrives, which the refresh
     * observer checks before reading its inspections.
     */
    internal var inspectionsAdapter: InspectionsAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private lateinit var viewModel: InspectionsViewModel
    /**
     * Mirrors the view model's isShowingDialog value so openDialog can refuse a second dialog.
     */
    private var showingDialog = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Scoped to the activity rather than this fragment, so the loaded list and flags outlive a
        // recreated view.
        viewModel = ViewModelProviders.of(requireActivity()).get(InspectionsViewModel::class.java)
        // Null lists are ignored, so the adapter already in place stays shown.
        viewModel.inspectionsList.observe(viewLifecycleOwner, object : Observer<ArrayList<InspectionListGroup>> {
            override fun onChanged(source: ArrayList<InspectionListGroup>?) {
                if (source != null) {
                    requireActivity().runOnUiThread(object : Runnable {
                        override fun run() {
                            setupSimpleAdapterForList(source)
                        }
                    })
                }
            }
        })

        // Observed with the view as owner, as the other observers are, so a recreated view does
        // not add a second observer. The isAdded check keeps requireActivity from throwing.
        viewModel.isShowingDialog.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(it: Boolean) {
                if (this@InspectionsFragment.isAdded) {
                    showingDialog = it
                    if (!it) {
                        // Requires isNewFilterState to hold a value whenever the dialog flag turns
                        // false, since the non-null assertion throws on null.
                        if (viewModel.isNewFilterState.value!!) {
                            requireActivity().invalidateOptionsMenu()
                            viewModel.getInspections(requireActivity())
                        }
                    }

                    // Reset after every dialog change, open or close, so one filter change causes
                    // at most one refetch here.
                    viewModel.isNewFilterState.value = false
                }
            }
        })

        viewModel.isRefreshing.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(it: Boolean) {
                val swipeLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_view)
                swipeLayout.isRefreshing = it
                // A non-empty failure message wins. The icon is always shown, while the text is
                // hidden if the adapter already holds inspections, so a failed refresh over three
                // loaded items shows only the icon.
                if (viewModel.failedMessage.value?.isNotEmpty() == true) {
                    val icon = requireView().findViewById<ImageView>(R.id.empty_icon)
                    icon.visibility = View.VISIBLE
                    val empty = requireView().findViewById<TextView>(R.id.empty)
                    empty.visibility = if (inspectionsAdapter != null && inspectionsAdapter!!.inspections.isNotEmpty()) View.GONE else View.VISIBLE;
                    empty.text = viewModel.failedMessage.value
                } else if (inspectionsAdapter != null && inspectionsAdapter!!.inspections.isEmpty() && !it) {
                    val empty = requireView().findViewById<TextView>(R.id.empty)
                    empty.text = getString(R.string.no_inspections)
                    val icon = requireView().findViewById<ImageView>(R.id.empty_icon)
                    icon.visibility = View.VISIBLE
                    empty.visibility = View.VISIBLE
                } else {
                    val empty = requireView().findViewById<TextView>(R.id.empty)
                    empty.visibility = View.GONE
                    val icon = requireView().findViewById<ImageView>(R.id.empty_icon)
                    icon.visibility = View.GONE
                }
            }
        })

        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_inspections, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.getFilter(requireActivity())
        // Clears the dialog flag for the new view, so the observer above resets isNewFilterState.
        viewModel.isShowingDialog.value = false
        val swipeLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_view)
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                viewModel.getInspections(requireActivity())
            }
        })

        // Runs on every view creation, even when a list is already held and shown below.
        viewModel.getInspections(requireActivity())

        // Shows the list already held at once, instead of leaving the screen empty until the fetch
        // completes.
        if (viewModel.inspectionsList.value != null) {
            setupSimpleAdapterForList(viewModel.inspectionsList.value!!)
        }
    }

    fun setupSimpleAdapterForList(source: ArrayList<InspectionListGroup>) {
        // Skipped when the fragment has no activity, because requireActivity would throw.
        if (activity != null) {
            requireActivity().runOnUiThread(object : Runnable {
                override fun run() {
                    inspectionsAdapter = InspectionsAdapter(source, findNavController(), requireActivity().supportFragmentManager)
                    requireView().findViewById<RecyclerView>(android.R.id.list).adapter = inspectionsAdapter
                    linearLayoutManager = LinearLayoutManager(context)
                    requireView().findViewById<RecyclerView>(android.R.id.list).layoutManager = linearLayoutManager
                    // Adds the divider only once. Without this count check, each new list would
                    // stack another divider on the same RecyclerView.
                    if (requireView().findViewById<RecyclerView>(android.R.id.list).itemDecorationCount == 0) {
                        val dividerItemDecoration = DividerItemDecoration(requireView().findViewById<RecyclerView>(android.R.id.list).context, linearLayoutManager!!.orientation)
                        requireView().findViewById<RecyclerView>(android.R.id.list).addItemDecoration(dividerItemDecoration)
                    }
                }
            })
        }
    }

    // action bar menu behavior
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.filter_item, menu)
        val item = menu.findItem(R.id.filter)
        // Compares the current filter with a default-constructed Filter by equality, so any
        // difference gives the solid icon that marks an active filter.
        if (viewModel.filter != Filter()) {
            item.setIcon(R.drawable.ic_filter_solid)
        } else {
            item.setIcon(R.drawable.ic_filter)
        }
    }

    // handle button activities
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.filter) {
            openDialog()
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun openDialog() {
        // Opens at most one dialog at a time. The flag is set before showing, so a quick second
        // tap is ignored.
        if (!showingDialog) {
            viewModel.isShowingDialog.value = true
            val dialog = FilterDialogFragment()
            dialog.show(requireActivity().supportFragmentManager, "inspections");
        }
    }
}
