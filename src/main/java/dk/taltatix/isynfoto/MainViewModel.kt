/*
 * Keeps a LiveData list of upload tasks, one per stored image queue (one queue per inspection for
 * the current org, site and user), built from two Room databases. fetchUploadTasks reads the
 * queues and images, drops rows whose files can no longer be opened, and publishes the list.
 * attachImage and removeImageFromQueue change the stored rows, drop the cached task and refetch
 * it. beginUpload runs iterateUploadTask, which uploads a queue's images one at a time through
 * chained callbacks and deletes the queue once every image has succeeded. All writes to
 * uploadTasks happen on the Main dispatcher, and most methods expect fetchUploadTasks to have set
 * the list first.
 */
package dk.taltatix.isynfoto

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import dk.taltatix.isynfoto.models.ISynImageFile
import dk.taltatix.isynfoto.models.ImageQueueUploadTask
import dk.taltatix.isynfoto.models.ImageQueueUploadTaskStatus
import dk.taltatix.isynfoto.models.ImageTransferModel
import dk.taltatix.isynfoto.models.inspection.Inspection
import dk.taltatix.isynfoto.models.inspection.InspectionType
import dk.taltatix.isynfoto.persistence.ImageDatabase
import dk.taltatix.isynfoto.persistence.ImageQueueDatabase
import dk.taltatix.isynfoto.persistence.entities.Image
import dk.taltatix.isynfoto.persistence.entities.ImageQueue
import dk.taltatix.isynfoto.services.ISynService
import dk.taltatix.isynfoto.services.OnResponseListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel: ViewModel() {

    /**
     * Tasks are changed in place by the upload loop, then written back through syncUIForUploadTask
     * so observers see the change.
     */
    val uploadTasks: MutableLiveData<MutableList<ImageQueueUploadTask>> = MutableLiveData()

    /**
     * Builds a fresh list on IO and publishes it on Main. A task already in the list for the same
     * queue uid is reused, so a refresh keeps its status and progress. Only queues without a task
     * are rebuilt from their database rows.
     */
    fun fetchUploadTasks(context: Context){

        val newUploadTasks: MutableList<ImageQueueUploadTask> = mutableListOf()

        viewModelScope.launch {
            withContext(Dispatchers.IO){
                // Returning here leaves only the IO block, so the Main block below still runs and
                // publishes an empty list.
                if(App.user == null){
                    return@withContext
                }
                val userId = App.user!!.userId
                val orgId = App.user!!.userSettings.orgId
                val siteId = App.user!!.userSettings.siteId

                val imageDb = Room.databaseBuilder(
                    context,
                    ImageDatabase::class.java, ImageDatabase.IMAGE_DATABASE_NAME
                ).build()

                val imageQueueDb = Room.databaseBuilder(
                    context,
                    ImageQueueDatabase::class.java, ImageQueueDatabase.IMAGE_QUEUE_DATABASE_NAME
                ).build()

                val imageQueues = imageQueueDb.imageQueueDao().loadAll(orgId, siteId, userId)

                for(imgQueue in imageQueues){
                    // Before the first publish the value is null, which gives -1, so every queue
                    // is built from the database.
                    val taskIndex = uploadTasks.value?.indexOfFirst { it.imageQueue.uid == imgQueue.uid }?: -1
                    if(taskIndex != -1){
                        //Task already exists, so use it
                        newUploadTasks.add(uploadTasks.value!!.get(taskIndex))
                    }
                    else{
                        //Task does not exist, so create it
                        val images = imageDb.imageDao().loadAllForQueue(imgQueue.uid)
                        val validImages: MutableList<Image> = mutableListOf()

                        for(image in images) {
                            //Check that the image still exists on the device
                            try {
                                // A file that cannot be opened, or one that opens without a valid
                                // descriptor, has its image row deleted so it is never queued for
                                // upload.
                                val pfd = context.contentResolver.openFileDescriptor(
                                    Uri.parse(image.imageUri),
                                    "r",
                                    null
                                )
                                if (pfd?.fileDescriptor?.valid() == true) {
                                    validImages.add(image)
                                }
                                else{
                                    Log.w("MainViewModel", "Image ${image.uid} with uri ${image.imageUri} could not be found. Removing!")
                                    imageDb.imageDao().delete(image)
                                }
                                pfd?.close()
                            }
                            catch (ex: Exception){
                                Log.w("MainViewModel", "Image ${image.uid} with uri ${image.imageUri} could not not be opened. Removing! $ex")
                                imageDb.imageDao().delete(image)
                            }
                        }

                        // A queue whose images were all removed is deleted too. For example, a
                        // queue of three missing images loses three image rows and its own row,
                        // and no task is added for it.
                        if(validImages.size == 0){
                            imageQueueDb.imageQueueDao().delete(imgQueue)
                        }
                        else {
                            newUploadTasks.add(
                                ImageQueueUploadTask(
                                    imgQueue,
                                    validImages,
                                    ImageQueueUploadTaskStatus.Pending
                                )
                            )
                        }
                    }
                }
                imageDb.close()
                imageQueueDb.close()
            }

            withContext(Dispatchers.Main){
                // Replaces the whole list, so tasks for queues no longer in the database disappear
                // from observers.
                uploadTasks.value = newUploadTasks
            }
        }
    }

    /**
     * Attach an image to an inspection, to be uploaded in the future
     * @param images The images to attach
     * @param inspection The inspection to attach the image to
     * @param context The context used to open the databases
     */
    fun attachImage(images: ArrayList<ImageTransferModel>, inspection: Inspection, context: Context, replaceExisting: Boolean = false){
        // Looks up the queue for this inspection, or creates one, then inserts one Image row per
        // model. With replaceExisting, any row with the same URI in that queue is removed first,
        // so attaching a URI again replaces its comment and room instead of adding a second row.
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                val userId = App.user!!.userId
                val orgId = App.user!!.userSettings.orgId
                val siteId = App.user!!.userSettings.siteId

                val imageDb = Room.databaseBuilder(
                    context,
                    ImageDatabase::class.java, ImageDatabase.IMAGE_DATABASE_NAME
                ).build()

                val imageQueueDb = Room.databaseBuilder(
                    context,
                    ImageQueueDatabase::class.java, ImageQueueDatabase.IMAGE_QUEUE_DATABASE_NAME
                ).build()

                var queue = imageQueueDb.imageQueueDao().loadForInspection(orgId, siteId, userId, inspection.id)

                if(queue == null){
                    //Create imageQueue
                    val queueId = imageQueueDb.imageQueueDao().insertAll(ImageQueue(0, inspection.id, orgId, siteId, userId, inspection.companyNo, inspection.departmentNo, inspection.leaseNo, inspection.tenantNo, inspection.leaseAddress, inspection.type, inspection.cdltString)).first()
                    // The rebuilt queue carries the real uid, which the image rows inserted below
                    // point to.
                    queue = ImageQueue(queueId, inspection.id, orgId, siteId, userId, inspection.companyNo, inspection.departmentNo, inspection.leaseNo, inspection.tenantNo, inspection.leaseAddress, inspection.type, inspection.cdltString)
                    Log.d("MainViewModel", "Queue with id ${queue.uid} created for inspection ${inspection.id}")
                }

                for(image in images) {

                    if(replaceExisting){
                        imageDb.imageDao().removeImage(queue.uid, image.imageUri.toString())
                    }

                    val imageId = imageDb.imageDao().insertAll(
                            Image(
                                0,
                                queue.uid,
                                image.imageUri.toString(),
                                image.comment,
                                image.roomId
                            )
                        ).first()

                    Log.d(
                        "MainViewModel",
                        "Image $image and id $imageId inserted for queue ${queue.uid}"
                    )
                }
                imageDb.close()
                imageQueueDb.close()
                // fetchUploadTasks reuses an existing task by queue uid, so the cached task must
                // be dropped or the refreshed list would keep the old task without the new images.
                viewModelScope.launch {
                    withContext(Dispatchers.Main){
                        val taskIndex = uploadTasks.value!!.indexOfFirst { it.imageQueue.uid == queue.uid }
                        if(taskIndex != -1){
                            uploadTasks.value!!.removeAt(taskIndex)
                        }
                    }
                }
                fetchUploadTasks(context)
            }
        }
    }

    /**
     * Only Pending and Failed tasks start a loop, so calling this on a Running or Completed task
     * does nothing. A retry keeps only the failed images. For example, 5 images with 2 failures
     * restarts with 2 images, queueCount 2 and an empty failedUploads list.
     */
    fun beginUpload(imageQueueUploadTask: ImageQueueUploadTask, context: Context){

        viewModelScope.launch {

            withContext(Dispatchers.IO){
                if (imageQueueUploadTask.status == ImageQueueUploadTaskStatus.Pending) {
                    imageQueueUploadTask.status = ImageQueueUploadTaskStatus.Running
                    syncUIForUploadTask(imageQueueUploadTask)
                    iterateUploadTask(imageQueueUploadTask, context)
                } else if (imageQueueUploadTask.status == ImageQueueUploadTaskStatus.Failed) {
                    imageQueueUploadTask.images = imageQueueUploadTask.failedUploads
                    imageQueueUploadTask.failedUploads = mutableListOf()
                    imageQueueUploadTask.queueCount =
                        imageQueueUploadTask.images.size
                    imageQueueUploadTask.status = ImageQueueUploadTaskStatus.Running
                    imageQueueUploadTask.update()
                    syncUIForUploadTask(imageQueueUploadTask)
                    iterateUploadTask(imageQueueUploadTask, context)
                }
            }
        }
    }

    /**
     * Finds the inspection's queue and deletes the image row with this URI. It then drops the
     * cached task and refetches, so the task is rebuilt without that image. If there is no queue,
     * only the databases are closed.
     */
    fun removeImageFromQueue(imageUri: Uri, inspectionId: Long, context: Context){
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                val userId = App.user!!.userId
                val orgId = App.user!!.userSettings.orgId
                val siteId = App.user!!.userSettings.siteId

                val imageDb = Room.databaseBuilder(
                    context,
                    ImageDatabase::class.java, ImageDatabase.IMAGE_DATABASE_NAME
                ).build()

                val imageQueueDb = Room.databaseBuilder(
                    context,
                    ImageQueueDatabase::class.java, ImageQueueDatabase.IMAGE_QUEUE_DATABASE_NAME
                ).build()

                val queue = imageQueueDb.imageQueueDao().loadForInspection(orgId, siteId, userId, inspectionId)
                // Only the lookup needs the queue database, so it is closed before the image is
                // removed.
                imageQueueDb.close()

                if(queue != null) {
                    imageDb.imageDao().removeImage(queue.uid, imageUri.toString())

                    viewModelScope.launch {
                        withContext(Dispatchers.Main) {
                            val taskIndex =
                                uploadTasks.value!!.indexOfFirst { it.imageQueue.uid == queue.uid }
                            if (taskIndex != -1) {
                                uploadTasks.value!!.removeAt(taskIndex)
                            }
                            fetchUploadTasks(context)
                        }
                    }
                }
                imageDb.close()
            }
        }
    }

    /**
     * The queue stores the inspection type as a name, and valueOf throws if the name matches no
     * InspectionType constant.
     */
    private fun imageToISynImage(image: Image, imageQueue: ImageQueue): ISynImageFile {
        return ISynImageFile(
            InspectionType.valueOf(imageQueue.inspectionType),
            imageQueue.inspectionId,
            imageQueue.companyNo,
            imageQueue.departmentNo,
            imageQueue.leaseNo,
            imageQueue.tenantNo,
            image.roomId,
            0,
            image.note,
            image.imageUri
        )
    }

    /**
     * Uploads the head of images. Each callback removes that head and calls this method again, so
     * only one request is in flight per task. A success deletes the image row and counts it as
     * completed. A failure keeps the row and adds the image to failedUploads. For example, 3
     * images with 1 failure ends with 2 completed and status Failed.
     */
    internal fun iterateUploadTask(uploadTask: ImageQueueUploadTask, context: Context){
        if (uploadTask.images.size > 0) {
            // Marks which image is currently being sent.
            uploadTask.uploadingImageId = uploadTask.images.first().uid
            ISynService.instance
                .uploadImage(imageToISynImage(uploadTask.images.first(), uploadTask.imageQueue), context, object :
                    OnResponseListener<Long> {
                    override fun onSuccess(result: Long) {
                        // The earlier database connections are closed by now, so the callback
                        // opens its own.
                        val imageDb = Room.databaseBuilder(
                            context,
                            ImageDatabase::class.java, ImageDatabase.IMAGE_DATABASE_NAME
                        ).build()
                        imageDb.imageDao().delete(uploadTask.images.first())
                        imageDb.close()
                        uploadTask.completedUploads.add(uploadTask.images.first())
                        uploadTask.images.removeAt(0)
                        uploadTask.update()
                        syncUIForUploadTask(uploadTask)
                        iterateUploadTask(uploadTask, context)
                    }
                    override fun onFailure(message: String?) {
                        uploadTask.failedUploads.add(uploadTask.images.first())
                        uploadTask.images.removeAt(0)
                        uploadTask.update()
                        syncUIForUploadTask(uploadTask)
                        iterateUploadTask(uploadTask, context)
                    }
                })
        }
        else {
            // Once every image has been tried, the final status depends only on whether any upload
            // failed.
            uploadTask.uploadingImageId = null
            uploadTask.status =
                if(uploadTask.failedCount == 0) ImageQueueUploadTaskStatus.Completed else ImageQueueUploadTaskStatus.Failed
            syncUIForUploadTask(uploadTask)

            // A Failed task keeps its queue row and its list entry, so beginUpload can retry the
            // failed images.
            if(uploadTask.status == ImageQueueUploadTaskStatus.Completed){
                //Cleanup
                removeFinishedUploadTask(uploadTask, context)
            }
        }
    }

    /**
     * Deletes the queue row on IO, then drops the task from the list on Main. Its image rows were
     * already deleted one by one as each upload succeeded.
     */
    private fun removeFinishedUploadTask(
        imageQueueUploadTask: ImageQueueUploadTask,
        context: Context
    ) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val imageQueueDb = Room.databaseBuilder(
                    context,
                    ImageQueueDatabase::class.java, ImageQueueDatabase.IMAGE_QUEUE_DATABASE_NAME
                ).build()
                imageQueueDb.imageQueueDao().delete(imageQueueUploadTask.imageQueue)
                imageQueueDb.close()
            }

            withContext(Dispatchers.Main){
                val taskIndex = uploadTasks.value!!.indexOfFirst { it.imageQueue.uid == imageQueueUploadTask.imageQueue.uid }
                if(taskIndex != -1){
                    uploadTasks.value!!.removeAt(taskIndex)
                }
            }
        }
    }

    /**
     * Puts the task back at its position and reassigns the same list, because LiveData notifies
     * observers only when value is set, not when the list is changed in place. A task that is no
     * longer in the list, such as one removed after finishing, is not put back.
     */
    internal fun syncUIForUploadTask(imageQueueUploadTask: ImageQueueUploadTask){
        viewModelScope.launch {
            withContext(Dispatchers.Main){
                val taskIndex = uploadTasks.value!!.indexOfFirst { it.imageQueue.uid == imageQueueUploadTask.imageQueue.uid }
                if(taskIndex != -1){
                    uploadTasks.value!![taskIndex] = imageQueueUploadTask
                    uploadTasks.value = uploadTasks.value
                }
            }
        }
    }
}
