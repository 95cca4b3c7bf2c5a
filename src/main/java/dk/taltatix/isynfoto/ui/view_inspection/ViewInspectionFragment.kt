/*
 * Shows one inspection in a full-screen dialog. The inspection id and type come from the "model"
 * argument, onViewCreated asks the activity-scoped ViewInspectionViewModel to fetch it, and
 * observers fill the header fields once it arrives. Images come from two sources that the view
 * model merges in setupImages: images fetched for the inspection, and local images rebuilt from
 * this inspection's upload task in MainViewModel. Any change to images, local images or the rooms
 * switch reruns setupImages, and its displayImages output rebuilds the grid adapter. The upload
 * bar shows the status of that task, and its button starts the task's upload.
 */
package dk.taltatix.isynfoto.ui.view_inspection

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dk.taltatix.isynfoto.MainActivity
import dk.taltatix.isynfoto.MainViewModel
import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.adapters.InspectionsImageAdapter
import dk.taltatix.isynfoto.helpers.DateHelper
import dk.taltatix.isynfoto.models.ImageGroupModel
import dk.taltatix.isynfoto.models.ImageQueueUploadTask
import dk.taltatix.isynfoto.models.ImageQueueUploadTaskStatus
import dk.taltatix.isynfoto.models.LocalImageModel
import dk.taltatix.isynfoto.models.inspection.InspectionListItem
import dk.taltatix.isynfoto.models.inspection.InspectionType
import java.util.Calendar

class ViewInspectionFragment : DialogFragment() {
    /**
     * Both view models are scoped to the activity, so their state outlives this dialog and is
     * shared with whatever else the activity shows; onDestroyView clears part of it for that
     * reason.
     */
    val viewModel : ViewInspectionViewModel by activityViewModels()
    val mainViewModel : MainViewModel by activityViewModels()

    private lateinit var layoutManager: GridLayoutManager
    private lateinit var imageAdapter: InspectionsImageAdapter

    private var toolbarTitle: String = ""

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
	// Observers are registered before the view is inflated, but LiveData only calls them once the
	// view lifecycle is started, so requireView() inside them finds the inflated layout.
	viewModel.inspection.observe(viewLifecycleOwner, { inspection ->
	    this.requireView().findViewById<LinearLayout>(R.id.mainlayout).visibility = View.VISIBLE
	    this.requireView().findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE

	    this.requireView().findViewById<TextView>(R.id.tenantstring_value)?.text = inspection.cdltString
	    this.requireView().findViewById<TextView>(R.id.address_value)?.text = inspection.leaseAddress
	    this.requireView().findViewById<TextView>(R.id.tenant_value)?.text = getTenantName(inspection.tenantName, inspection.tenant2Name)
	    // A missing significantDate falls back to the current time, so the field is never blank.
	    this.requireView().findViewById<TextView>(R.id.statedate_value)?.text = DateHelper.formatDate(inspection.significantDate ?: Calendar.getInstance().time, "EEE dd-MM-yy")
	    this.requireView().findViewById<TextView>(R.id.statedate_title)?.text = getStateDateTitle(viewModel.inspectionType)

	    // check uploads
	    val uploadTaskIndex = mainViewModel.uploadTasks.value?.indexOfFirst { task -> task.imageQueue.inspectionId == viewModel.inspectionId }
	    if (uploadTaskIndex != null && uploadTaskIndex != -1) {
		// We have a upload task
		// Setup a local imagelist
		val imageList = ArrayList<LocalImageModel>()
		// The image currently being sent is flagged by comparing each image uid with this id, so a
		// null id flags none.
		val uploadingUid = mainViewModel.uploadTasks.value?.get(uploadTaskIndex)?.uploadingImageId

		/* We will get ahold of failedUploads, and images */
		// Failed uploads
		mainViewModel.uploadTasks.value?.get(uploadTaskIndex)?.failedUploads?.forEach { image ->
		    imageList.add(LocalImageModel(
			image.roomId,
			image.note,
			image.roomId,
			image.imageUri,
			false,
			image.uid,
			uploadingUid != null && uploadingUid == image.uid,
		    ))
		}

		// Pending uploads
		mainViewModel.uploadTasks.value?.get(uploadTaskIndex)?.images?.forEach { image ->
		    imageList.add(LocalImageModel(
			image.roomId,
			image.note,
			image.roomId,
			image.imageUri,
			false,
			image.uid,
			uploadingUid != null && uploadingUid == image.uid,
		    ))
		}
		if (imageList.size > 1) {
		    // Sorting by order keeps failed and pending images interleaved in their intended
		    // sequence rather than grouped by status.
		    imageList.sortBy { imgBy -> imgBy.order }
		}
		// Set the list in the viewmodel
		viewModel.localImages.value = imageList

		// Show the upload bar
		this.requireView().findViewById<LinearLayout>(R.id.upload_bar).visibility = View.VISIBLE
		// The index was found in this same list just above, so the non-null assertion holds.
		updateUploadStatus(mainViewModel.uploadTasks.value!![uploadTaskIndex])
	    } else {
		// Hide the upload bar
		this.requireView().findViewById<LinearLayout>(R.id.upload_bar).visibility = View.GONE
	    }
	    // Get images from the inspection
	    viewModel.getInspectionImages(viewModel.inspectionId, viewModel.inspectionType, requireActivity())
	})

	viewModel.isFetchingInspection.observe(viewLifecycleOwner, { isFetching -> this.requireView().findViewById<ProgressBar>(R.id.progressbar).visibility = if (isFetching) View.VISIBLE else View.GONE })
	viewModel.isFetchingImages.observe(viewLifecycleOwner, { isFetching ->
	    this.requireView().findViewById<LinearLayout>(R.id.image_loading).visibility = if (isFetching) View.VISIBLE else View.GONE
	})

        // A toggle before any fetched images exist does nothing here; the images observer applies
        // the current setting when they arrive.
        viewModel.showAsRooms.observe(viewLifecycleOwner, { showAsRooms ->
	    if ((viewModel.images.value?.size ?: 0) > 0) {
		viewModel.setupImages(showAsRooms, requireActivity())
	    }
	})
	viewModel.images.observe(viewLifecycleOwner, {
	    // A rooms setting that was never set is treated as false, meaning the flat layout.
	    val showAsRooms: Boolean = viewModel.showAsRooms.value ?: false
	    viewModel.setupImages(showAsRooms, requireActivity())
	})
	viewModel.displayImages.observe(viewLifecycleOwner, { images -> setupAdapter(images) })
	viewModel.localImages.observe(viewLifecycleOwner, {
	    // Setup images as requested
	    val showAsRooms: Boolean = viewModel.showAsRooms.value ?: false
	    viewModel.setupImages(showAsRooms, requireActivity())
	})
	viewModel.showEmptyImageState.observe(viewLifecycleOwner, { showEmptyState -> this.requireView().findViewById<LinearLayout>(R.id.empty_image).visibility = if (showEmptyState) View.VISIBLE else View.GONE })

	// Rebuilds the local image list on every upload progress change; completed images are included
	// and marked with true, so they stay visible after being sent.
	mainViewModel.uploadTasks.observe(viewLifecycleOwner, {
	    // check uploads
	    val uploadTaskIndex = mainViewModel.uploadTasks.value?.indexOfFirst { task -> task.imageQueue.inspectionId == viewModel.inspectionId }
	    if (uploadTaskIndex != null && uploadTaskIndex != -1) {
		// We have a upload task
		// Setup a local imagelist
		val imageList = ArrayList<LocalImageModel>()
		val uploadingUid = mainViewModel.uploadTasks.value?.get(uploadTaskIndex)?.uploadingImageId

		/* We will get ahold of completedUploads, failedUploads, and images */
		// Completed uploads
		mainViewModel.uploadTasks.value?.get(uploadTaskIndex)?.completedUploads?.forEach { image ->
		    imageList.add(LocalImageModel(
			image.roomId,
			image.note,
			image.roomId,
			image.imageUri,
			true,
			image.uid,
			uploadingUid != null && uploadingUid == image.uid
		    ))
		}

		// Failed uploads
		mainViewModel.uploadTasks.value?.get(uploadTaskIndex)?.failedUploads?.forEach { image ->
		    imageList.add(LocalImageModel(
			image.roomId,
			image.note,
			image.roomId,
			image.imageUri,
			false,
			image.uid,
			uploadingUid != null && uploadingUid == image.uid
		    ))
		}

		// Pending uploads
		mainViewModel.uploadTasks.value?.get(uploadTaskIndex)?.images?.forEach { image ->
		    imageList.add(LocalImageModel(
			image.roomId,
			image.note,
			image.roomId,
			image.imageUri,
			false,
			image.uid,
			uploadingUid != null && uploadingUid == image.uid,
		    ))
		}
		if (imageList.size > 1) {
		    imageList.sortBy { imgBy -> imgBy.order }
		}
		// Set the list in the viewmodel
		viewModel.localImages.value = imageList

		// Show the upload bar
		this.requireView().findViewById<LinearLayout>(R.id.upload_bar).visibility = View.VISIBLE
		updateUploadStatus(mainViewModel.uploadTasks.value!![uploadTaskIndex])
	    } else {
		// With no task for this inspection the local list is emptied, so images from an earlier
		// queue do not linger.
		viewModel.localImages.value = ArrayList()
		// Hide the upload bar
		this.requireView().findViewById<LinearLayout>(R.id.upload_bar).visibility = View.GONE
	    }
	})

        // The arguments must be read here, before onViewCreated calls getInspection with
        // inspectionId and inspectionType. The cast fails if "model" is missing or of another
        // type.
        this.arguments?.let {
		val model = it.get("model") as InspectionListItem
		viewModel.inspectionType = model.type
		viewModel.inspectionId = model.id
		toolbarTitle = model.cdltString
        }

        return inflater.inflate(R.layout.fragment_view_inspection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
	// toolbarTitle was filled from the arguments in onCreateView, which runs before this method.
	this.requireView().findViewById<Toolbar>(R.id.toolbar).title = toolbarTitle
	this.requireView().findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)
        this.requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }

	// Hide mainlayout while loading
	this.requireView().findViewById<LinearLayout>(R.id.mainlayout).visibility = View.GONE

	// Fetch inspection
	viewModel.getInspection(viewModel.inspectionId, viewModel.inspectionType, requireActivity())

	this.requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
	    // The button does nothing until the inspection has loaded, because the picture flow needs
	    // the inspection.
	    if (viewModel.inspection.value != null) {
		(activity as MainActivity?)?.chooseOrTakePicture(
		    viewModel.inspection.value!!
		)
	    }
	}

	// The listener is attached before the saved setting is applied. Setting isChecked therefore
	// fires it whenever the stored value differs from the switch's current state, which updates
	// showAsRooms and saves the same value again.
	this.requireView().findViewById<Switch>(R.id.show_as_room_switch)
	    .setOnCheckedChangeListener { _, checked ->
		viewModel.showAsRooms.value = checked
		// Save setting
		viewModel.saveShowRoomsSetting(checked, requireActivity().applicationContext)
	    }
	this.requireView().findViewById<Switch>(R.id.show_as_room_switch)
	    .isChecked = viewModel.fetchShowRoomsSetting(requireActivity().applicationContext)
	// Starts the upload of this inspection's queued task; a tap when no task exists is ignored.
	view.findViewById<AppCompatImageView>(R.id.upload_image).setOnClickListener {
	    // Get the task with the inspection
	    val uploadTaskIndex = mainViewModel.uploadTasks.value?.indexOfFirst { task -> task.imageQueue.inspectionId == viewModel.inspectionId }
	    if (uploadTaskIndex != null && uploadTaskIndex != -1) {
		mainViewModel.uploadTasks.value!![uploadTaskIndex].let {
		    mainViewModel.beginUpload(it, requireContext())
		}
	    }
	}
    }

    override fun onDestroyView() {
	// The activity-scoped view model outlives the dialog. Clearing these stops the next opened
	// inspection from briefly showing this one's images or empty state.
	viewModel.showEmptyImageState.value = false
	viewModel.images.value = null
	super.onDestroyView()
    }

    override fun onStart() {
	super.onStart()

	// The window size and animation are set here because the dialog's window exists by onStart.
	// MATCH_PARENT on both sides turns the dialog into a full-screen page.
	dialog?.run {
	    val width = ViewGroup.LayoutParams.MATCH_PARENT
	    val height = ViewGroup.LayoutParams.MATCH_PARENT
	    window?.setLayout(width, height)
	    window?.setWindowAnimations(R.style.AppTheme_Slide)
	}
    }

    private fun getStateDateTitle(inspectionType: InspectionType): String {
        // The `when` covers every InspectionType, so a new type will not compile until it is given
        // a title.
        return when (inspectionType) {
            InspectionType.Deficiency -> getString(R.string.created)
            InspectionType.MoveIn -> getString(R.string.movein)
            InspectionType.MoveOut -> getString(R.string.moveout)
        }
    }

    private fun getTenantName(name1: String, name2: String): String {
        // Example: ("Anna", "") gives "Anna", and ("Anna", "Bo") gives "Anna & Bo".
        return when (name2.isEmpty()) {
            true -> name1
            else -> "$name1 & $name2"
        }
    }

    private fun setupAdapter(imageGroupModel: ArrayList<ImageGroupModel>) {
	// displayImages may be set off the main thread, so the adapter is swapped on the UI thread.
	activity?.runOnUiThread {
	    // The adapter needs a non-null inspection, so no grid is built until the inspection is
	    // loaded; the inspection observer later triggers image loading, which calls this again.
	    if (viewModel.inspection.value == null) {
		return@runOnUiThread
	    }
	    // A new adapter and layout manager are created on every call, replacing the old ones
	    // rather than updating them.
	    imageAdapter = InspectionsImageAdapter(
		imageGroupModel,
		findNavController(),
		requireActivity().supportFragmentManager,
		viewModel.showAsRooms.value ?: false,
		requireActivity().applicationContext,
		viewModel.inspection.value!!
	    )
	    this.requireView().findViewById<RecyclerView>(android.R.id.list).adapter = imageAdapter
	    // Three columns; header rows take up the whole row
	    layoutManager = GridLayoutManager(context, 3)
	    layoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
		override fun getSpanSize(position: Int): Int {
		    // Example: a header followed by four images gives a full-width header row, then a row
		    // of three images and a row holding one.
		    return when(imageAdapter.getItemViewType(position)) {
			InspectionsImageAdapter.HEADER_TYPE -> 3
			else -> 1
		    }
		}
	    }
	    this.requireView().findViewById<RecyclerView>(android.R.id.list).layoutManager = layoutManager
	}
    }

    fun updateUploadStatus(imageQueueUploadTask : ImageQueueUploadTask) {
	// Count words use the singular only when the count is exactly 1. Example: a Running task with
	// 1 of 3 images uploaded reads "1/3 billede er overført".
	this.requireView().findViewById<TextView>(R.id.upload_text).text = when (imageQueueUploadTask.status) {
	    ImageQueueUploadTaskStatus.Pending -> "${imageQueueUploadTask.queueCount} ${if(imageQueueUploadTask.queueCount != 1) "billeder" else "billede"} klar til at blive overført"
	    ImageQueueUploadTaskStatus.Running -> "${imageQueueUploadTask.uploadedCount}/${imageQueueUploadTask.queueCount} ${if (imageQueueUploadTask.uploadedCount != 1) "billeder" else "billede"} er overført"
	    ImageQueueUploadTaskStatus.Failed -> "${imageQueueUploadTask.failedCount} ${if (imageQueueUploadTask.failedCount != 1) "billeder" else "billede"} mislykkedes i overførsel"
	    ImageQueueUploadTaskStatus.Completed -> "${imageQueueUploadTask.uploadedCount} ${if (imageQueueUploadTask.uploadedCount != 1) "billeder" else "billede"} blev overført"
	}
	// progress is a fraction scaled to the 0..100 range, so 0.42 shows as 42.
	this.requireView().findViewById<ProgressBar>(R.id.upload_progress).setProgress((imageQueueUploadTask.progress * 100).toInt())
	this.requireView().findViewById<ProgressBar>(R.id.upload_progress).max = 100

	// The add-picture button is hidden only while an upload is Running.
	this.requireView().findViewById<FloatingActionButton>(R.id.fab).visibility =
	    if (imageQueueUploadTask.status == ImageQueueUploadTaskStatus.Pending || imageQueueUploadTask.status == ImageQueueUploadTaskStatus.Completed || imageQueueUploadTask.status == ImageQueueUploadTaskStatus.Failed) {
		View.VISIBLE
	    } else {
		View.GONE
	    }
    }
}
