/*
 * Shows inspections as collapsible groups under headers in one RecyclerView. The constructor
 * merges the groups by title into an ordered map and expands the first group. getItemCount then
 * flattens that map into viewTypes, a table from position to ViewType that getItemViewType,
 * onBindViewHolder and isExpanded all read, so those calls depend on getItemCount having run since
 * the last expand change. Header taps come back through onHeaderClick, which flips a group's flag
 * in headerExpandTracker and reports the inserted or removed range of items.
 */
package dk.taltatix.isynfoto.adapters

import android.util.SparseArray
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView

import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.adapters.base.HeaderViewHolder
import dk.taltatix.isynfoto.adapters.base.ViewType
import dk.taltatix.isynfoto.models.inspection.InspectionListGroup
import dk.taltatix.isynfoto.models.inspection.InspectionListItem
import dk.taltatix.isynfoto.ui.inspections.InspectionViewHolder

import java.util.ArrayList
import java.util.LinkedHashMap

class InspectionsAdapter (
    val inspections: ArrayList<InspectionListGroup>, private val navController: NavController, private val activityFragmentManager: FragmentManager): RecyclerView.Adapter<RecyclerView.ViewHolder>(), HeaderViewHolder.HeaderViewHolderCallback {

    companion object {
        const val ITEM_TYPE: Int = 1
        const val HEADER_TYPE: Int = 0
    }

    /**
     * Keyed by group index in map order, where 1 means expanded. Missing keys read as 0, so every
     * group starts collapsed unless its flag is set.
     */
    private val headerExpandTracker = SparseIntArray()
    private val viewTypes = SparseArray<ViewType>()
    private var itemTypeMap: LinkedHashMap<String, ArrayList<InspectionListItem>>? = LinkedHashMap()
    private val fragmentManager: FragmentManager

    init {
        fragmentManager = activityFragmentManager
        itemTypeMap = makeMap()
        if (itemTypeMap!!.size > 0) {
            // Only the first group, at index 0, starts expanded, and only when there is at least
            // one group.
            headerExpandTracker.put(0, 1)
        }
    }

    private fun makeMap(): LinkedHashMap<String, ArrayList<InspectionListItem>> {
        val map = LinkedHashMap<String, ArrayList<InspectionListItem>>()
        for (inspectionListGroup in inspections) {
            // Groups with the same title share one entry, so their items are joined under a single
            // header. LinkedHashMap keeps the order in which titles first appear.
            if (!map.containsKey(inspectionListGroup.title)) {
                map[inspectionListGroup.title] = ArrayList()
            }
            // A group with null inspections still gets a header, with an empty list behind it.
            if (inspectionListGroup.inspections != null) {
                map[inspectionListGroup.title]?.addAll(inspectionListGroup.inspections)
            }
        }
        return map
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_TYPE) {
            InspectionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_inspection_cell, parent, false), navController,
                R.id.action_inspections_to_view_inspections, activityFragmentManager)
        } else {
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_base_header, parent, false), this)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        val vType = viewTypes[position]
        if (viewType == ITEM_TYPE) {
            bindItemViewHolder(holder, vType)
        } else {
            bindHeaderViewHolder(holder, position, vType)
        }
    }

    fun bindItemViewHolder(holder: RecyclerView.ViewHolder, viewType: ViewType) {
        // For item rows, dataIndex is the position inside the group's list, not the group index.
        val inspection = itemTypeMap!![viewType.typeName]!![viewType.dataIndex]
        (holder as InspectionViewHolder).bindModel(inspection)
    }

    fun bindHeaderViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        viewType: ViewType
    ) {
        (holder as HeaderViewHolder).bind(viewType.typeName, isExpanded(position),
            itemTypeMap!![viewType.typeName]?.size
        )

        // When the input list holds exactly one group, its header is hidden and given zero size,
        // so only its items show.
        if (inspections.size == 1){
            holder.itemView.visibility = View.GONE
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (viewTypes[position].type == HEADER_TYPE) HEADER_TYPE else ITEM_TYPE
    }

    override fun getItemCount(): Int {
        if (itemTypeMap != null) {
            var currentViewTypeIndex = 0
            var currentDataIndex = 0
            // Rebuilt from scratch on every call. Example: group A with 2 items expanded and group
            // B with 3 items collapsed give header A at 0 (dataIndex 0), A's items at 1 and 2
            // (dataIndex 0 and 1) and header B at 3 (dataIndex 1), so the count is 4.
            viewTypes.clear()
            for (entry in itemTypeMap!!) {
            val key: String = entry.key
            viewTypes.put(currentViewTypeIndex++, ViewType(currentDataIndex, key, HEADER_TYPE))
            if (headerExpandTracker[currentDataIndex] != 0) {
                var index = 0
                for (inspectionListItem in entry.value) {
                    viewTypes.put(currentViewTypeIndex++, ViewType(index++, key, ITEM_TYPE))
                }
            }
            ++currentDataIndex
        }
       return currentViewTypeIndex
    }
    return 0
    }

    override fun onHeaderClick(position: Int) {
        // In the example above, a click on header B at position 3 sets its flag to 1 and reports 3
        // items inserted from position 4. Collapsing it reports the same range removed.
        val vtype = viewTypes[position]
        val index = vtype.dataIndex
        if (headerExpandTracker[index] == 0) {
            headerExpandTracker.put(index, 1)
            notifyItemRangeInserted(position + 1, itemTypeMap!![vtype.typeName]!!.size)
        } else {
            headerExpandTracker.put(index, 0)
            notifyItemRangeRemoved(position + 1, itemTypeMap!![vtype.typeName]!!.size)
        }
    }

    override fun isExpanded(position: Int): Boolean {
        return headerExpandTracker[viewTypes[position].dataIndex] == 1
    }
}
