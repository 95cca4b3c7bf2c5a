/*
 * Sort orders for inspections; SerializedName makes Gson use InspectionDate, InspectionStatus and
 * InspectionType as the stored values.
 */
package dk.taltatix.isynfoto.models.filter

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class InspectionSorting: Serializable {
	@SerializedName("InspectionDate")
	Date,
	@SerializedName("InspectionStatus")
	InspectionStatus,
	@SerializedName("InspectionType")
	InspectionType
}
