/*
 * Shows a searchable list of inspections. A toolbar SearchView waits 800 ms after the last
 * keystroke, then writes the text into SearchViewModel and calls search. The view model's LiveData
 * then drives the fragment: isSearching shows or hides the refresh spinner, failedMessage fills
 * the empty-state text, and each new inspectionsList gets a fresh adapter and scroll listener. Any
 * scroll of the list hides the soft keyboard.
 */
package dk.taltatix.isynfoto.ui.search

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.adapters.SearchInspectionAdapter
import dk.taltatix.isynfoto.helpers.ViewHelper
import dk.taltatix.isynfoto.models.inspection.InspectionListItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchFragment : Fragment() {

    private lateinit var searchViewModel: SearchViewModel
    private lateinit var simpleAdapter: SearchInspectionAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var searchMenuItem: MenuItem? = null
    private var scrollListener: RecyclerView.OnScrollListener? = null
    private var queryTextChangedJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        searchViewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)
        // These observers are tied to the view lifecycle, so they fire only once it is started; by
        // then the view returned below exists and requireView() succeeds.
        searchViewModel.isSearching.observe(viewLifecycleOwner, Observer<Boolean> { isRefreshing ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_view).isRefreshing= isRefreshing
        })
        searchViewModel.failedMessage.observe(viewLifecycleOwner, Observer<String> {
            requireView().findViewById<TextView>(R.id.empty).text = searchViewModel.failedMessage.value
        })
        searchViewModel.inspectionsList.observe(viewLifecycleOwner, Observer { list ->
            list?.let {
                setupAdapterForList(it)
                setRecyclerViewScrollListener()
            }
            // The empty text and icon are shown only when failedMessage is non-empty. A result
            // with items sets "" and hides both; a zero-size result sets the no_search_result
            // string and shows them. The view model sets failedMessage before inspectionsList, so
            // this check sees the new message.
            requireView().findViewById<TextView>(R.id.empty).visibility = if (!searchViewModel.failedMessage.value.isNullOrEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<ImageView>(R.id.empty_icon).visibility = if (!searchViewModel.failedMessage.value.isNullOrEmpty()) View.VISIBLE else View.GONE
        })

        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pull-to-refresh is disabled, so the spinner moves only when isSearching changes.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_view).isEnabled = false
    }


    private fun setupAdapterForList(source: ArrayList<InspectionListItem>) {

        // Every result gets a new adapter, replacing the previous list wholesale.
        simpleAdapter = SearchInspectionAdapter(source, findNavController(), requireActivity().supportFragmentManager)

        requireView().findViewById<RecyclerView>(android.R.id.list).adapter = simpleAdapter

        linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(android.R.id.list).layoutManager = linearLayoutManager

        // This method runs for every result, so the count check keeps dividers from stacking up.
        if (requireView().findViewById<RecyclerView>(android.R.id.list).itemDecorationCount == 0) {
            requireView().findViewById<RecyclerView>(android.R.id.list)
                .addItemDecoration(
                    DividerItemDecoration(
                        requireView().findViewById<RecyclerView>(android.R.id.list).context,
                        linearLayoutManager.orientation
                    )
                )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears items already in the menu so that only the search item from this menu resource
        // remains.
        menu.clear()
        inflater.inflate(R.menu.searchbar_item, menu)

        searchMenuItem = menu.findItem(R.id.app_bar_search)
        // The app_bar_search item must have a SearchView as its action view for this cast to work.
        val searchView: SearchView = searchMenuItem?.actionView as SearchView
        // Keeps the text field expanded and lets it span the whole toolbar.
        searchView.isIconifiedByDefault = false
        searchView.maxWidth = Int.MAX_VALUE
        searchView.queryHint = context?.getString(R.string.search_hint)

        try {
            // Looks up the platform's internal id for the SearchView's text field so its cursor
            // can be restyled; setTextCursorDrawable exists only from API 29 (Q).
            val searchTextId = Resources.getSystem().getIdentifier("search_src_text", "id", "android")
            val search = searchView.findViewById<AutoCompleteTextView>(searchTextId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                search.setTextCursorDrawable(resources.getDrawable(R.drawable.cursor, requireContext().theme))
            }
        } catch (e: Exception) {
            // Don't crash because of this hack
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String?): Boolean {
                // Cancelling the pending job means only a pause in typing triggers a search. For
                // example, typing "abc" quickly cancels the jobs for "a" and "ab", so only "abc"
                // is searched, 800 ms after the last key. lifecycleScope also cancels the job when
                // the fragment is destroyed.
                queryTextChangedJob?.cancel()
                queryTextChangedJob = lifecycleScope.launch(Dispatchers.Main) {
                    // Debounce typing before searching
                    delay(800L)
                    searchViewModel.searchQuery.value = newText
                    searchViewModel.search(requireActivity())
                }
                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            // Submitting starts no extra search; the text change has already scheduled one.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })

        ViewHelper.trimChildMargins(searchView)
    }


    private fun setRecyclerViewScrollListener() {
        // Called for each result, so the listener from the previous one is removed first.
        requireView().findViewById<RecyclerView>(android.R.id.list).clearOnScrollListeners()
        requireView().findViewById<RecyclerView>(android.R.id.list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Fires on every state change, including dragging and settling.
                closeKeyboard()
            }
        })
    }

    private fun closeKeyboard() {
        // With no focused view there is no window token, so nothing is hidden.
        val view = requireActivity().currentFocus
        view?.let {
            val imm: InputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
