package dk.taltatix.isynfoto.models

import dk.taltatix.isynfoto.persistence.entities.Image
import dk.taltatix.isynfoto.persistence.entities.ImageQueue

/**
 * The upload of one queue's images. images holds those still to send in the run in hand; each is
 * moved to completedUploads or failedUploads as its upload ends. A retry starts a new run over the
 * failed images alone, so the counts and progress always describe the run in hand.
 */
class ImageQueueUploadTask(
    val imageQueue: ImageQueue,
    var images: MutableList<Image>,
    var status: ImageQueueUploadTaskStatus
) {
    var failedUploads: MutableList<Image> = mutableListOf()
    val completedUploads: MutableList<Image> = mutableListOf()

    // Set when a run starts: the number of images it sends
    var queueCount: Int = images.size
    var uploadedCount: Int = 0
        private set
    var failedCount: Int = 0
        private set

    // Fraction of the run's images whose upload has ended, from 0 to 1
    var progress: Double = 0.0
        private set

    // The uid of the image being sent, or null between uploads
    var uploadingImageId: Long? = null

    /**
     * Recomputes the counts and progress after images have moved between the lists.
     */
    fun update() {
        failedCount = failedUploads.size
        uploadedCount = queueCount - images.size - failedCount
        progress = if (queueCount > 0) (uploadedCount + failedCount).toDouble() / queueCount else 0.0
    }
}
