package dk.taltatix.isynfoto.models

import dk.taltatix.isynfoto.models.inspection.InspectionType

/**
 * One queued picture as ISynService.uploadImage sends it: the inspection it belongs to, its room
 * and comment, and the local URI of the picture.
 */
data class ISynImageFile(
    val inspectionType: InspectionType,
    val inspectionId: Long,
    val companyId: Int,
    val departmentId: Int,
    val leaseId: Int,
    val tenantId: Int,
    val roomId: Int,
    val referenceId: Int,
    val comment: String,
    val imageUri: String
)
