/*
 * Gives a list of InspectionListItem entries its own named type, inheriting every ArrayList
 * operation.
 */
package dk.taltatix.isynfoto.models

import dk.taltatix.isynfoto.models.inspection.InspectionListItem

class InspectionListItemModel : ArrayList<InspectionListItem>()
