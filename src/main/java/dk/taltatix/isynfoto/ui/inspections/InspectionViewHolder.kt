/*
 * Fills one row of an inspections list from an inspection list item and opens a dialog with that
 * inspection when the row is tapped. bindModel keeps the item and writes its address, code string,
 * status label, formatted date and type icon into the row's views. onClick later reads that kept
 * item, so the dialog only opens after a bind has happened.
 */
package dk.taltatix.isynfoto.ui.inspections

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.helpers.DateHelper
import dk.taltatix.isynfoto.models.inspection.InspectionListItem
import dk.taltatix.isynfoto.models.inspection.InspectionStatus
import dk.taltatix.isynfoto.models.inspection.InspectionType
import dk.taltatix.isynfoto.ui.helpers.SimpleViewHolder
import dk.taltatix.isynfoto.ui.view_inspection.ViewInspectionFragment

class InspectionViewHolder(view: View, navController: NavController, navigationDestination: Int, activityFragmentManager: FragmentManager)
    : SimpleViewHolder<InspectionListItem>(view, navController, navigationDestination), View.OnClickListener {

    /**
     * Null until bindModel runs; onClick checks it, so a tap on a row that was never bound does
     * nothing.
     */
    private var model: InspectionListItem? = null
    private val view: View
    private val navController: NavController
    private var navigationDestination: Int
    /**
     * Activity-level manager on which the dialog is shown.
     */
    private var fragmentManager: FragmentManager

    init {
        this.view = view
        this.navController = navController
        // Registers this holder as the row's click listener, so each tap reaches onClick.
        view.setOnClickListener(this)
        this.navigationDestination = navigationDestination
        this.fragmentManager = activityFragmentManager
    }

    override fun bindModel(model: InspectionListItem) {
        this.model = model

        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.text = model.leaseAddress

        val cdltView = view.findViewById<TextView>(R.id.cdlt)
        cdltView.text = model.cdltString

        val statusView = view.findViewById<TextView>(R.id.status)
        statusView.text = findStatusText(model.status, view.context)

        val dateView = view.findViewById<TextView>(R.id.date)
        // The pattern gives a short weekday name, then a two-digit day and month and a four-digit
        // year, separated by dashes.
        dateView.text = DateHelper.formatDate(model.inspectionDate, "EEE dd-MM-yyyy")

        val imageView = view.findViewById<AppCompatImageView>(R.id.image)
        imageView.setImageResource(findImage(model.type))
    }

    /**
     * The when has no else branch, so each inspection type needs its own icon here or the code
     * will not compile.
     */
    private fun findImage(type: InspectionType) : Int {
        return when(type) {
            InspectionType.Deficiency -> R.drawable.ic_deficiency
            InspectionType.MoveIn -> R.drawable.ic_movein
            InspectionType.MoveOut -> R.drawable.ic_moveout
        }
    }

    private fun findStatusText(status: InspectionStatus, context: Context) : String {
        return when(status) {
            // The All status is given an empty label, so such a row shows no status text.
            InspectionStatus.All -> ""
            InspectionStatus.CreatedOrStarted -> context.getString(R.string.inspection_cell_status_ongoing)
            InspectionStatus.Done -> context.getString(R.string.inspection_cell_status_completed)
        }
    }

    override fun onClick(v: View?) {
        if (model != null) {
            // The bound inspection is handed to the dialog through its arguments
            val fragment = ViewInspectionFragment()
            fragment.arguments = bundleOf("model" to model)
            // The tag names the dialog within the fragment manager.
            fragment.show(fragmentManager, "viewinspection")
        }
    }
}
