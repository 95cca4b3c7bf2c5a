/*
 * Shows the queued image upload tasks held by the activity-scoped MainViewModel in a vertical
 * list, or an empty message and icon when there are none. The view observes uploadTasks, and each
 * non-null emission replaces the RecyclerView adapter with a fresh one over the new list. Tasks
 * are requested once the view exists and again when the view is torn down.
 */
package dk.taltatix.isynfoto.ui.image_upload

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dk.taltatix.isynfoto.MainViewModel
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.adapters.ImageQueueUploadTaskAdapter
import dk.taltatix.isynfoto.models.ImageQueueUploadTask

class ImageUploadFragment : Fragment() {

    val mainViewModel: MainViewModel by activityViewModels()
    val imageUploadViewModel: ImageUploadViewModel by activityViewModels()

    private lateinit var adapter : ImageQueueUploadTaskAdapter
    private lateinit var linearLayoutManager : LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_image_upload, container, false)
        // The observer is bound to viewLifecycleOwner, so updates stop after onDestroyView; a null
        // value skips the rebuild but still refreshes the empty state.
        mainViewModel.uploadTasks.observe(viewLifecycleOwner, Observer { tasks ->
            if(tasks != null) {
                this.requireActivity().runOnUiThread {
                    setupSimpleAdapterForList(tasks)
                }
            }
            refreshEmptyState()
        })
        return view
    }

    internal fun refreshEmptyState() {
        // A null list counts as zero items, so the empty message and icon are shown.
        if(mainViewModel.uploadTasks.value?.size ?: 0 > 0) {
            // This needs the fragment's view to exist, because view!! throws when it is null.
            view!!.findViewById<TextView>(R.id.empty).apply { visibility = View.GONE }
            view!!.findViewById<ImageView>(R.id.empty_icon).apply { visibility = View.GONE }
        } else {
            view!!.findViewById<TextView>(R.id.empty).apply { visibility = View.VISIBLE }
            view!!.findViewById<ImageView>(R.id.empty_icon).apply { visibility = View.VISIBLE }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fetched tasks arrive through the observer set up in onCreateView.
        mainViewModel.fetchUploadTasks(requireContext())

        refreshEmptyState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mainViewModel.fetchUploadTasks(requireContext())
    }

    internal fun setupSimpleAdapterForList(source: List<ImageQueueUploadTask>) {
        this.activity?.runOnUiThread {
            // A new adapter is built on every update instead of updating the old one.
            adapter = ImageQueueUploadTaskAdapter(source, requireActivity().supportFragmentManager, mainViewModel)
            this@ImageUploadFragment.view!!.findViewById<RecyclerView>(android.R.id.list).apply {
                adapter = this@ImageUploadFragment.adapter

                linearLayoutManager = LinearLayoutManager(this@ImageUploadFragment.context)
                this@ImageUploadFragment.view!!.findViewById<RecyclerView>(android.R.id.list).apply {
                    layoutManager = linearLayoutManager

                    // This block runs on every update against the same RecyclerView, so the count
                    // check keeps it to a single divider.
                    if(itemDecorationCount == 0) {
                        val dividerItemDecoration = DividerItemDecoration(context,
                            linearLayoutManager.orientation
                        )
                        this@ImageUploadFragment.view!!.findViewById<RecyclerView>(android.R.id.list).addItemDecoration(dividerItemDecoration)
                    }
                }
            }
        }
    }

}
