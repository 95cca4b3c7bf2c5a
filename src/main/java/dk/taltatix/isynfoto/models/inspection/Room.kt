/*
 * Serializable pairing of a room name with its integer roomId.
 */
package dk.taltatix.isynfoto.models.inspection

import java.io.Serializable

data class Room(
    val name: String,
    val roomId: Int
) : Serializable
