package dk.taltatix.isynfoto.persistence.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored in the table imagequeue_db, the name IImageQueueDao_Impl's SQL uses. uid 0 lets Room
 * assign the id. No unique constraint on org, site, user and inspection, so
 * duplicate queues can be inserted.
 */
@Entity(tableName = "imagequeue_db")
data class ImageQueue(
    @PrimaryKey(autoGenerate = true)
    val uid: Long = 0,

    @ColumnInfo(name = "inspectionId")
    val inspectionId: Long,

    @ColumnInfo(name = "orgId")
    val orgId: Int,

    @ColumnInfo(name = "siteId")
    val siteId: Int,

    @ColumnInfo(name = "userId")
    val userId: Int,

    @ColumnInfo(name = "companyNo")
    val companyNo: Int,

    @ColumnInfo(name = "departmentNo")
    val departmentNo: Int,

    @ColumnInfo(name = "leaseNo")
    val leaseNo: Int,

    @ColumnInfo(name = "tenantNo")
    val tenantNo: Int,

    @ColumnInfo(name = "address")
    val address: String,

    @ColumnInfo(name = "inspectionType")
    val inspectionType: String,

    @ColumnInfo(name = "cdltString")
    val cdltString: String
)
