package dk.taltatix.isynfoto.persistence.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.CASCADE
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Stored in the table image_db, the name IImageDao_Impl's SQL uses. queueId must name an
 * existing ImageQueue uid, or the insert fails the constraint. Indexing
 * queueId avoids full scans for loadAllForQueue and for cascading deletes.
 */
@Entity(tableName = "image_db", foreignKeys =
    arrayOf(
        ForeignKey(entity = ImageQueue::class,
                    parentColumns = arrayOf("uid"),
                    childColumns = arrayOf("queueId"),
                    onDelete = CASCADE) // Delete all images when their queue is deleted
    ),
        indices = [ Index("queueId") ])
/**
 * uid 0 lets Room assign the id on insert.
 */
data class Image(
    @PrimaryKey(autoGenerate = true)
    val uid: Long = 0,

    val queueId: Long,

    @ColumnInfo(name = "imageUri")
    val imageUri: String,

    @ColumnInfo(name = "note")
    val note:String,

    @ColumnInfo(name = "roomId")
    val roomId: Int
)
