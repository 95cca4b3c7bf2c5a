/*
 * Shows each inspection as one cell, in list order, with no header rows. Every holder gets the
 * navigation controller, the action from the inspection list to the inspection view, and the
 * activity's fragment manager.
 */
package dk.taltatix.isynfoto.adapters

import android.util.SparseArray
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.adapters.base.ViewType
import dk.taltatix.isynfoto.models.inspection.InspectionListItem
import dk.taltatix.isynfoto.ui.inspections.InspectionViewHolder

class SearchInspectionAdapter(
    inspections: ArrayList<InspectionListItem>,
    private val navController: NavController,
    private val activityFragmentManager: FragmentManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Public and held by reference, so a caller that changes it must send a matching notify call.
     */
    val inspections: ArrayList<InspectionListItem> = inspections

    private val headerExpandTracker: SparseIntArray = SparseIntArray()
    private val viewTypes: SparseArray<ViewType> = SparseArray()
    private val itemTypeMap: LinkedHashMap<String, ArrayList<InspectionListItem>> = LinkedHashMap()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return InspectionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_inspection_cell, parent, false),
            navController,
            R.id.action_inspections_to_view_inspections,
            activityFragmentManager
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as InspectionViewHolder
        // Positions map one to one onto list indices.
        itemHolder.bindModel(inspections[position])
    }

    override fun getItemCount(): Int {
        return inspections.size
    }
}
