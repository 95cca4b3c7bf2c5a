/*
 * Generic envelope pairing a success flag and optional message with a replaceable Serializable
 * payload of type T.
 */
package dk.taltatix.isynfoto.models

import java.io.Serializable

data class JsonResponse<T : Serializable>(
    var data: T,
    val success: Boolean,
    val message: String?
) : Serializable
