/*
 * Mutable, Serializable set of inspection list options whose defaults include every kind and
 * status, group nothing and sort by date.
 */
package dk.taltatix.isynfoto.models.filter

import java.io.Serializable

data class Filter(var includeMoveIn: Boolean = true, var includeDeficiency: Boolean = true, var includeMoveOut: Boolean = true,
                  var status: InspectionFilterStatus = InspectionFilterStatus.All, var grouping: InspectionGrouping = InspectionGrouping.None, var sorting: InspectionSorting =
                      InspectionSorting.Date) :
        Serializable
