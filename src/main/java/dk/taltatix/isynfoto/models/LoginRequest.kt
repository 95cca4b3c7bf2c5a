/*
 * Groups the username, password and domain of a login request into one Serializable value.
 */
package dk.taltatix.isynfoto.models

import java.io.Serializable

data class LoginRequest(
    val username: String,
    val password: String,
    val domain: String
) : Serializable
