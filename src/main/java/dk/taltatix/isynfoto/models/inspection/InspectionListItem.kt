/*
 * Serializable summary of one inspection: its id, lease address and cdltString, plus its type,
 * status and date.
 */
package dk.taltatix.isynfoto.models.inspection

import java.io.Serializable
import java.util.Date

data class InspectionListItem(
    val id: Long,
    val cdltString: String,
    val leaseAddress: String,
    val type: InspectionType,
    val status: InspectionStatus,
    val inspectionDate: Date
) : Serializable
