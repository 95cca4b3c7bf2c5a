/*
 * Immutable, Serializable inspection record with its rooms and tenants; significantDate is its
 * only nullable field, so callers must handle null.
 */
package dk.taltatix.isynfoto.models.inspection

import java.io.Serializable
import java.util.Date

data class Inspection(val cdltString: String, val companyNo: Int, val departmentNo: Int, val id: Long, val leaseAddress: String, val leaseNo: Int, val rooms: List<Room>,
                      val significantDate: Date?, val tenant2Name: String, val tenantName: String, val tenantNo: Int, val type: String) : Serializable
