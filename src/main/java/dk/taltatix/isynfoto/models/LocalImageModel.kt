/*
 * Describes one locally stored image with its note, room, local Uri string, server flag and order
 * value, with isBeingUploaded defaulting to false.
 */
package dk.taltatix.isynfoto.models

data class LocalImageModel(
    val imageId: Int,
    val note: String,
    val roomId: Int,
    val localUri: String,
    val isOnServer: Boolean,
    val order: Long,
    val isBeingUploaded: Boolean = false
)
