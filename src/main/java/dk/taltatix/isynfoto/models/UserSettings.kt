/*
 * Read-only settings holding image size, quality and megapixel values, organisation and site ids,
 * and a CanAccess value.
 */
package dk.taltatix.isynfoto.models

import java.io.Serializable

data class UserSettings(
    val canAccess: CanAccess,
    val imageMaxSize: Int,
    val imageQuality: Double,
    val megapixel: Int,
    val orgId: Int,
    val siteId: Int
) : Serializable
