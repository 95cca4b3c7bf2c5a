/*
 * Inspection list grouping modes; Gson would use these names unchanged.
 */
package dk.taltatix.isynfoto.models.filter

import java.io.Serializable

enum class InspectionGrouping: Serializable {
	None,
	InspectionStatus,
	InspectionType
}
