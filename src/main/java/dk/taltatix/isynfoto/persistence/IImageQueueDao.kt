/*
 * Room data access for image queues, filtered by orgId, siteId and userId; Room generates the
 * implementation from the annotations.
 */
package dk.taltatix.isynfoto.persistence

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import dk.taltatix.isynfoto.persistence.entities.ImageQueue

@Dao
interface IImageQueueDao {
    @Query("select * from imagequeue_db where orgId = :orgId and siteId = :siteId and userId = :userId")
    fun loadAll(orgId: Int, siteId: Int, userId: Int): List<ImageQueue>

    /**
     * Returns null when nothing matches; with duplicate queues, Room returns the first matching
     * row.
     */
    @Query("select * from imagequeue_db where orgId = :orgId and siteId = :siteId and userId = :userId and inspectionId = :inspectionId")
    fun loadForInspection(orgId: Int, siteId: Int, userId: Int, inspectionId: Long): ImageQueue?

    @Insert
    fun insertAll(vararg imageQueues: ImageQueue): List<Long>

    /**
     * Image rows of this queue go with it through the cascading foreign key on Image.
     */
    @Delete
    fun delete(imageQueue: ImageQueue)
}
