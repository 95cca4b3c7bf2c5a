/*
 * ArrayList of image items with its own type name; it adds no members.
 */
package dk.taltatix.isynfoto.models.inspection

class InspectionImage: ArrayList<InspectionImageItem>()
