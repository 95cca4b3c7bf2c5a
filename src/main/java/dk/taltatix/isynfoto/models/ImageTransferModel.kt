/*
 * Carries an image Uri together with its comment and the id of its room.
 */
package dk.taltatix.isynfoto.models

import android.net.Uri

data class ImageTransferModel(
    val imageUri: Uri,
    val comment: String,
    val roomId: Int
)
