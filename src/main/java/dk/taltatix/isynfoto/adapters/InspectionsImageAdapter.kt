/*
 * Shows images grouped under header rows. makeMap merges the image groups by title into an ordered
 * map. getItemCount flattens that map into the viewTypes position table, and the bind and
 * view-type methods read that table, so it must be built before they run. headerExpandTracker
 * holds each group's expanded state. In room mode a header tap flips that state and reports the
 * inserted or removed rows, and the next getItemCount rebuilds the table.
 */
package dk.taltatix.isynfoto.adapters

import android.content.Context
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.adapters.base.HeaderViewHolder
import dk.taltatix.isynfoto.adapters.base.ViewType
import dk.taltatix.isynfoto.models.ImageGroupModel
import dk.taltatix.isynfoto.models.ImageModel
import dk.taltatix.isynfoto.models.inspection.Inspection
import dk.taltatix.isynfoto.ui.view_inspection.ImageViewHolder

class InspectionsImageAdapter(
    private val imageGroupModel: ArrayList<ImageGroupModel>,
    private val navController: NavController,
    private val activityFragmentManager: FragmentManager,
    private val showAsRooms: Boolean,
    private val applicationContext: Context,
    private val inspection: Inspection
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    HeaderViewHolder.HeaderViewHolderCallback {

    // Group index -> 1 when expanded, 0 when collapsed
    private val headerExpandTracker: SparseIntArray = SparseIntArray()
    /**
     * Position to row. For a header, dataIndex is the group's index in itemTypeMap; for an image,
     * it is the image's index inside its group's list.
     */
    private val viewTypes: SparseArray<ViewType> = SparseArray()
    /**
     * Group title to every image under that title, keyed in the order titles first appear.
     */
    private var itemTypeMap: LinkedHashMap<String, ArrayList<ImageModel>> = LinkedHashMap()
    private val fragmentManager: FragmentManager

    companion object {
        const val HEADER_TYPE = 0
        const val ITEM_TYPE = 1
    }

    init {
        itemTypeMap = makeMap()
        fragmentManager = activityFragmentManager
        // In room mode every group starts expanded. Otherwise only the first group gets an entry,
        // and a missing entry reads as 0, so only the first group's images get rows.
        if (showAsRooms) {
            for (group in itemTypeMap) {
                // The key is the current size, so groups get keys 0, 1, 2… matching their order in
                // itemTypeMap.
                headerExpandTracker.append(headerExpandTracker.size(), 1)
            }
        } else {
            if (itemTypeMap.size > 0) {
                headerExpandTracker.append(0, 1)
            }
        }
    }

    private fun makeMap(): LinkedHashMap<String, ArrayList<ImageModel>> {
        val map = LinkedHashMap<String, ArrayList<ImageModel>>()
        for (imageGroup in imageGroupModel) {
            // Groups sharing a title merge into one list. A group whose images are null still adds
            // its title, giving a header with no image rows.
            if (!map.containsKey(imageGroup.title)) {
                map.put(imageGroup.title, arrayListOf())
            }
            imageGroup.images?.let { map[imageGroup.title]?.addAll(it) }
        }
        return map
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE -> ImageViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_image_cell, parent, false)
                , applicationContext
                , activityFragmentManager
            )
            else -> HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_base_header, parent, false),
                this,
                showAsRooms
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        // viewTypes must already cover this position; getItemCount fills it, and RecyclerView asks
        // for the count before binding.
        val vt = viewTypes[position]
        if (viewType == ITEM_TYPE) {
            bindItemViewHolder(holder, vt)
        } else {
            bindHeaderViewHolder(holder, position, vt)
        }
    }

    private fun bindItemViewHolder(holder: RecyclerView.ViewHolder, vt: ViewType) {
        val model = itemTypeMap[vt.typeName]!![vt.dataIndex]
        val itemHolder = holder as ImageViewHolder
        itemHolder.bindModel(model, showAsRooms)
    }

    private fun bindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int, vt: ViewType) {
        val headerHolder = holder as HeaderViewHolder
        // The count passed is the group's full size, even while the group is collapsed.
        headerHolder.bind(vt.typeName, isExpanded(position), itemTypeMap[vt.typeName]?.size)
    }

    override fun getItemViewType(position: Int): Int {
        return if (viewTypes[position].type == HEADER_TYPE)
            HEADER_TYPE
        else
            ITEM_TYPE
    }

    // Rebuilds the position -> view type table; items of collapsed groups get no positions
    override fun getItemCount(): Int {
        var pos = 0
        itemTypeMap?.let {
            viewTypes.clear()
            var typeIndex = 0
            for (type in it) {
                val typeName = type.key
                viewTypes.append(pos++, ViewType(type = HEADER_TYPE, typeName = typeName, dataIndex = typeIndex))
                var index = 0
                // A missing key reads as 0, meaning collapsed. Example: group A (2 images,
                // expanded) and group B (3, collapsed) give 0 header A, 1 and 2 images of A, 3
                // header B, and a count of 4.
                if (headerExpandTracker[typeIndex] != 0) {
                    for (typeValue in type.value) {
                        viewTypes.append(pos++, ViewType(type = ITEM_TYPE, typeName = typeName, dataIndex = index++))
                    }
                }
                typeIndex++
            }
        }
        return pos
    }

    override fun onHeaderClick(position: Int) {
        // A header tapped while its holder is detached or an update is pending has no position.
        if (showAsRooms && position != RecyclerView.NO_POSITION) {
            val vt = viewTypes[position]
            if (headerExpandTracker[vt.dataIndex] == 0) {
                headerExpandTracker.put(vt.dataIndex, 1)
                // A group's rows sit right after its header, so the range starts at position + 1
                // and spans the whole group; the next getItemCount adds them to viewTypes.
                notifyItemRangeInserted(position + 1, itemTypeMap[vt.typeName]!!.size)
            } else {
                headerExpandTracker.put(vt.dataIndex, 0)
                notifyItemRangeRemoved(position + 1, itemTypeMap[vt.typeName]!!.size)
            }
        }
    }

    override fun isExpanded(position: Int): Boolean {
        // Outside room mode every header reports expanded, whatever headerExpandTracker holds.
        if (!showAsRooms) {
            return true
        }
        val vt = viewTypes[position]
        return headerExpandTracker[vt.dataIndex] == 1
    }
}
