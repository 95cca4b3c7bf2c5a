/*
 * Serializable set of the three inspection kinds used by InspectionListItem.type.
 */
package dk.taltatix.isynfoto.models.inspection

import java.io.Serializable

enum class InspectionType : Serializable {
    Deficiency,
    MoveIn,
    MoveOut
}
