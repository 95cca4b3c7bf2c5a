package dk.taltatix.isynfoto.models

import android.net.Uri
import dk.taltatix.isynfoto.models.inspection.Url

/**
 * One cell of the inspection's picture grid: a picture on the server (urls) or a queued local one
 * (localUri).
 */
data class ImageModel(
    val imageId: Int,
    val roomName: String,
    val note: String,
    val roomId: Int,
    val urls: List<Url>?,
    val localUri: Uri?,
    val isOnServer: Boolean,
    val inspectionId: Long,
    val isBeingUploaded: Boolean = false
)
