/*
 * Image entry linked to a room by roomId, with several URLs.
 */
package dk.taltatix.isynfoto.models.inspection

data class InspectionImageItem(val imageId: Int, val note: String, val roomId: Int, val urls: List<Url>)
