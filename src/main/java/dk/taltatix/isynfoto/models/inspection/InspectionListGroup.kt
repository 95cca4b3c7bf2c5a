/*
 * Titled, Serializable group of list items held in a mutable ArrayList.
 */
package dk.taltatix.isynfoto.models.inspection

import java.io.Serializable

data class InspectionListGroup(val title: String, val inspections: ArrayList<InspectionListItem>): Serializable
