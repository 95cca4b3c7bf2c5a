/*
 * Status filter choices for inspections; Gson reads and writes Ongoing as "CreatedOrStarted", not
 * by its Kotlin name.
 */
package dk.taltatix.isynfoto.models.filter

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class InspectionFilterStatus: Serializable {
	@SerializedName("All")
	All,
	@SerializedName("CreatedOrStarted")
	Ongoing,
	@SerializedName("Done")
	Done
}
