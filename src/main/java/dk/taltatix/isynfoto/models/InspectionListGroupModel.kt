/*
 * Gives a list of InspectionListGroup entries its own named type, inheriting every ArrayList
 * operation.
 */
package dk.taltatix.isynfoto.models

import dk.taltatix.isynfoto.models.inspection.InspectionListGroup

class InspectionListGroupModel : ArrayList<InspectionListGroup>()
