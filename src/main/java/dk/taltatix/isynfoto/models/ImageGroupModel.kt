package dk.taltatix.isynfoto.models

/**
 * A titled group of the picture grid: one room, or all pictures under the default title.
 */
data class ImageGroupModel(
    val title: String,
    val roomId: Int,
    val images: ArrayList<ImageModel>
)
