/*
 * Serializable set of inspection states, where All sits beside the two concrete states.
 */
package dk.taltatix.isynfoto.models.inspection

import java.io.Serializable

enum class InspectionStatus : Serializable {
    All,
    CreatedOrStarted,
    Done
}
