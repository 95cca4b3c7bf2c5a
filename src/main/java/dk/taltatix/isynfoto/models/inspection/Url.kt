/*
 * Pairs an image URL string with the Size variant it belongs to.
 */
package dk.taltatix.isynfoto.models.inspection

data class Url(
    val imgSize: Size,
    val url: String
)
