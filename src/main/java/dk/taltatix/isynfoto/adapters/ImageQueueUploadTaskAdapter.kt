/*
 * Shows one row per image upload task in a RecyclerView and turns each row's taps into actions.
 * Each view holder gets the shared MainViewModel and FragmentManager and sets its click listeners
 * once. The listeners read the task bound at the moment of the tap, so a recycled holder acts on
 * whatever task bindModel last gave it. Tapping the image starts an upload through the view model,
 * and tapping elsewhere on the row opens a ViewInspectionFragment for that task's inspection.
 */
package dk.taltatix.isynfoto.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import dk.taltatix.isynfoto.MainViewModel
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.models.ImageQueueUploadTask
import dk.taltatix.isynfoto.models.ImageQueueUploadTaskStatus
import dk.taltatix.isynfoto.models.inspection.InspectionListItem
import dk.taltatix.isynfoto.models.inspection.InspectionStatus
import dk.taltatix.isynfoto.models.inspection.InspectionType
import dk.taltatix.isynfoto.ui.view_inspection.ViewInspectionFragment

import java.util.Date

class ImageQueueUploadTaskAdapter(
    val elements: List<ImageQueueUploadTask>,
    private val fragmentManager: FragmentManager,
    private val mainViewModel: MainViewModel,
) : RecyclerView.Adapter<ImageQueueUploadTaskAdapter.ImageQueueUploadTaskViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ImageQueueUploadTaskViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_uploadtask_cell, parent, false), fragmentManager, mainViewModel)

    override fun getItemCount() = elements.size

    override fun onBindViewHolder(holder: ImageQueueUploadTaskViewHolder, position: Int) = holder.bindModel(elements[position])

    class ImageQueueUploadTaskViewHolder(
        private val view: View,
        private val fragmentManager: FragmentManager,
        private val mainViewModel: MainViewModel,
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {

        // Set only by bindModel, and both click handlers check isInitialized, so a tap before the
        // first bind does nothing.
        private lateinit var model: ImageQueueUploadTask

        init {
            view.setOnClickListener(this)
            // The image has its own click listener, so a tap on it starts the upload instead of
            // reaching the row's onClick.
            view.findViewById<AppCompatImageView>(R.id.image)!!.setOnClickListener {
                if (::model.isInitialized) {
                    mainViewModel.beginUpload(model, view.context)
                }
            }
        }

        fun bindModel(model: ImageQueueUploadTask) {
            this.model = model
            view.findViewById<TextView>(R.id.title)!!.text = model.imageQueue.address
            // Joins three parts with a bullet. For example, a move-in task that is Running with 3
            // of 10 images uploaded reads as its cdltString, then Indflytning, then 3/10 overført.
            view.findViewById<TextView>(R.id.body)!!.text =
                model.imageQueue.cdltString + "  •  " + inspectionTypeDisplayName() + "  •  " + statusText()
            // progress is a fraction. For example, 0.375 becomes 37 (toInt truncates) on a bar
            // whose max is 100.
            view.findViewById<ProgressBar>(R.id.progress)!!.progress =
                (model.progress * 100).toInt()
            // The max of 100 matches the percent scale computed just above.
            view.findViewById<ProgressBar>(R.id.progress)!!.max = 100
        }

        override fun onClick(v: View?) {
            if (::model.isInitialized) {
                // The dialog gets a new InspectionListItem built from the queue's fields, with
                // status All and the current time rather than stored values.
                ViewInspectionFragment().apply {
                    arguments = bundleOf(
                        "model" to InspectionListItem(
                            model.imageQueue.inspectionId,
                            model.imageQueue.cdltString,
                            model.imageQueue.address,
                            InspectionType.valueOf(model.imageQueue.inspectionType),
                            InspectionStatus.All,
                            Date(),
                        )
                    )
                }.show(fragmentManager, "viewinspection")
            }
        }

        fun inspectionTypeDisplayName(): String {
            // inspectionType must match an InspectionType constant name exactly, or valueOf throws
            // IllegalArgumentException. Constants other than the three listed show Ukendt.
            return when (InspectionType.valueOf(model.imageQueue.inspectionType)) {
                InspectionType.MoveIn -> "Indflytning"
                InspectionType.MoveOut -> "Fraflytning"
                InspectionType.Deficiency -> "Fejl og mangel"
                else -> "Ukendt"
            }
        }

        fun statusText(): String {
            // Running and Completed use the same uploaded/queue format. Failed shows only
            // failedCount, and Pending shows queueCount as the number still waiting.
            return when (model.status) {
                ImageQueueUploadTaskStatus.Pending -> "${model.queueCount} afventer"
                ImageQueueUploadTaskStatus.Running -> "${model.uploadedCount}/${model.queueCount} overført"
                ImageQueueUploadTaskStatus.Failed -> "${model.failedCount} fejlede"
                ImageQueueUploadTaskStatus.Completed -> "${model.uploadedCount}/${model.queueCount} overført"
                else -> "Status"
            }
        }

    }

}
