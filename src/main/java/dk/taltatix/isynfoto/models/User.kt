/*
 * Describes a user with an access token, its expiry kept as a plain String, name fields, id and
 * nested UserSettings, all read-only.
 */
package dk.taltatix.isynfoto.models

import java.io.Serializable

data class User(
    val accessToken: String,
    val expiresAt: String,
    val firstname: String,
    val lastname: String,
    val userId: Int,
    val userSettings: UserSettings,
    val username: String
) : Serializable
