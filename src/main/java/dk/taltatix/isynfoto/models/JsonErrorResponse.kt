/*
 * Holds an error response's message, which may be null and can be reassigned.
 */
package dk.taltatix.isynfoto.models

import java.io.Serializable

data class JsonErrorResponse(
    var message: String?
) : Serializable
