/*
 * Loads one inspection and its images through the AppService singleton, publishes them as
 * LiveData, and merges server and local images into grouped lists for display. getInspection and
 * getInspectionImages each raise a loading flag, start a request, and publish the result or
 * failure message on the UI thread through the given activity. setupImages reads the shared state
 * in inspection, images and localImages (localImages is filled from outside) and writes
 * displayImages and showEmptyImageState, so the inspection must be loaded before it can produce
 * groups. Whether to group by room is kept in SharedPreferences through the last two methods.
 */
package dk.taltatix.isynfoto.ui.view_inspection

import android.app.Activity
import android.content.Context
import android.net.Uri

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dk.taltatix.isynfoto.R
import dk.taltatix.isynfoto.models.ImageGroupModel
import dk.taltatix.isynfoto.models.ImageModel
import dk.taltatix.isynfoto.models.LocalImageModel
import dk.taltatix.isynfoto.models.inspection.Inspection
import dk.taltatix.isynfoto.models.inspection.InspectionImage
import dk.taltatix.isynfoto.models.inspection.InspectionType
import dk.taltatix.isynfoto.services.AppService
import dk.taltatix.isynfoto.services.OnResponseListener

class ViewInspectionViewModel : ViewModel() {
    /**
     * Used only as the inspectionId of local images in setupImages, so callers must set it; server
     * images take the loaded inspection's own id instead.
     */
    var inspectionId = -1L
    var inspectionType = InspectionType.Deficiency


    val isFetchingInspection = MutableLiveData<Boolean>()
    val isFetchingImages = MutableLiveData<Boolean>()
    val inspection = MutableLiveData<Inspection>()
    val failMessage = MutableLiveData<String>()
    val imageMessage = MutableLiveData<String>()
    val images = MutableLiveData<InspectionImage>()
    val showAsRooms = MutableLiveData<Boolean>()
    val displayImages: MutableLiveData<ArrayList<ImageGroupModel>> = MutableLiveData()
    val showEmptyImageState = MutableLiveData<Boolean>()
    val localImages = MutableLiveData<ArrayList<LocalImageModel>>()

    fun getInspection(
        inspectionId: Long,
        inspectionType: InspectionType,
        activity: Activity
    ) {
        // Set synchronously before the request starts, and cleared again in both the success and
        // the failure callback.
        isFetchingInspection.value = true

        AppService
            .instance
            .getInspection(
                inspectionId = inspectionId,
                inspectionType = inspectionType,
                listener = object : OnResponseListener<Inspection> {
                    override fun onSuccess(result: Inspection) {
                        // LiveData.value may only be assigned on the main thread, so each callback
                        // hands its result to the activity's UI thread.
                        activity.runOnUiThread {
                            inspection.value = result
                            isFetchingInspection.value = false
                        }
                    }

                    override fun onFailure(message: String?) {
                        activity.runOnUiThread {
                            // Inspection failures go to failMessage, while image failures use
                            // imageMessage, so observers can tell the two requests apart.
                            failMessage.value = message
                            isFetchingInspection.value = false
                        }
                    }

                }
            )
    }

    fun getInspectionImages(
        inspectionId: Long,
        inspectionType: InspectionType,
        activity: Activity
    ) {
        isFetchingImages.value = true

        AppService
            .instance
            .getInspectionImages(
                inspectionId = inspectionId,
                inspectionType = inspectionType,
                listener = object : OnResponseListener<InspectionImage> {
                    override fun onSuccess(result: InspectionImage) {
                        activity.runOnUiThread {
                            images.value = result
                            isFetchingImages.value = false
                        }
                    }

                    override fun onFailure(message: String?) {
                        activity.runOnUiThread {
                            imageMessage.value = message
                            isFetchingImages.value = false
                        }
                    }

                }
            )

    }

    fun setupImages(
        showAsRooms: Boolean,
        activity: Activity
    ) {
        // Reset first so observers see an empty list even when the method returns early below.
        displayImages.value = arrayListOf()
        if (inspection.value == null) {
            return
        }

        // The empty state is shown only when both lists are loaded and empty; if either is still
        // null, for example empty server images and null localImages, the code falls through and
        // builds groups from whatever is present.
        if (images.value != null && images.value!!.size == 0 && localImages.value != null && localImages.value!!.size == 0) {
            showEmptyImageState.value = true
            return
        }

        showEmptyImageState.value = false




        if (showAsRooms) {
            val displayImages = arrayListOf<ImageGroupModel>()

            val tmpImages = arrayListOf<ImageModel>()

            images.value?.forEach {

                // A linear search per image matches the room by roomId; when no room matches, the
                // image gets the placeholder name and roomId 0.
                val tmpRoom = inspection.value!!.rooms.firstOrNull { room ->
                    room.roomId == it.roomId
                }

                tmpImages.add(
                    ImageModel(
                        imageId = it.imageId,
                        roomName = tmpRoom?.name ?: activity.applicationContext.getString(R.string.no_room_id_placeholder),
                        note = it.note,
                        roomId = tmpRoom?.roomId ?: 0,
                        urls = it.urls,
                        localUri = null,
                        isOnServer = true,
                        inspectionId = inspection.value!!.id
                    )
                )
            }

            localImages.value?.forEach {

                val tmpRoom = inspection.value!!.rooms.firstOrNull { room ->
                    room.roomId == it.roomId
                }

                tmpImages.add(
                    ImageModel(
                        imageId = it.imageId,
                        roomName = tmpRoom?.name ?: activity.applicationContext.getString(R.string.no_room_id_placeholder),
                        note = it.note,
                        roomId = tmpRoom?.roomId ?: 0,
                        urls = null,
                        isOnServer = it.isOnServer,
                        inspectionId = inspectionId,
                        isBeingUploaded = it.isBeingUploaded,
                        localUri = Uri.parse(it.localUri)
                    )
                )
            }

            // Groups are keyed by roomName, not roomId, so two rooms with the same name share one
            // group with the first image's roomId, and every unmatched image lands in the single
            // placeholder group with roomId 0.
            tmpImages.forEach { imageModel ->
                val tmpItem = displayImages.firstOrNull { item ->
                    item.title == imageModel.roomName
                }

                if (tmpItem == null) {
                    val tmpList = arrayListOf<ImageModel>()
                    tmpList.add(imageModel)
                    displayImages.add(
                        ImageGroupModel(
                            title = imageModel.roomName,
                            roomId = imageModel.roomId,
                            images = tmpList
                        )
                    )
                } else {
                    tmpItem.images.add(imageModel)
                }
            }

            // sortBy is stable, so groups with equal roomId keep their insertion order; with ids
            // 0, 3 and 1 the placeholder group comes first, then rooms 1 and 3.
            if (displayImages.size > 1) {
                displayImages.sortBy { imageGroupModel: ImageGroupModel ->
                    imageGroupModel.roomId
                }
            }

            this.displayImages.value = displayImages
        }
        else {
            val displayImages = arrayListOf<ImageModel>()
            images.value?.forEach {

                val tmpRoom = inspection.value!!.rooms.firstOrNull { room ->
                    room.roomId == it.roomId
                }

                displayImages.add(
                    ImageModel(
                        imageId = it.imageId,
                        roomName = tmpRoom?.name ?: activity.applicationContext.getString(R.string.no_room_id_placeholder),
                        note = it.note,
                        roomId = it.roomId,
                        urls = it.urls,
                        localUri = null,
                        isOnServer = true,
                        inspectionId = inspection.value!!.id
                    )
                )
            }

            localImages.value?.forEach {

                val tmpRoom = inspection.value!!.rooms.firstOrNull { room ->
                    room.roomId == it.roomId
                }

                displayImages.add(
                    ImageModel(
                        imageId = it.imageId,
                        roomName = tmpRoom?.name ?: activity.applicationContext.getString(R.string.no_room_id_placeholder),
                        note = it.note,
                        roomId = tmpRoom?.roomId ?: 0,
                        urls = null,
                        isOnServer = it.isOnServer,
                        inspectionId = inspectionId,
                        isBeingUploaded = it.isBeingUploaded,
                        localUri = Uri.parse(it.localUri)
                    )
                )
            }


            // Every image, server images first and then local ones, goes into one group with the
            // default title and roomId 0.
            val group = ImageGroupModel(
                title = activity.applicationContext.getString(R.string.default_image_title),
                roomId = 0,
                images = displayImages,
            )

            val dispImages = arrayListOf<ImageGroupModel>()
            dispImages.add(group)

            this.displayImages.value = dispImages

        }
    }

    /**
     * Returns false when the setting has never been saved.
     */
    fun fetchShowRoomsSetting(applicationContext: Context): Boolean {
        val sp = applicationContext.getSharedPreferences(applicationContext.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE)
        return sp.getBoolean(applicationContext.getString(R.string.SHARED_PREFS_SHOW_ROOMS), false)
    }

    fun saveShowRoomsSetting(state: Boolean, applicationContext: Context) {
        val sp = applicationContext.getSharedPreferences(applicationContext.resources.getString(R.string.SHARED_PREFS), Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean(applicationContext.resources.getString(R.string.SHARED_PREFS_SHOW_ROOMS), state)
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a following fetchShowRoomsSetting call sees the new value.
        editor.apply()
    }
}
