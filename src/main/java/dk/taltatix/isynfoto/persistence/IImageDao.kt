/*
 * Room data access for stored images, each tied to a queue through queueId; Room generates the
 * implementation from these annotations.
 */
package dk.taltatix.isynfoto.persistence

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import dk.taltatix.isynfoto.persistence.entities.Image

@Dao
interface IImageDao {
    @Query("select * from image_db where queueId = :queueId")
    fun loadAllForQueue(queueId: Long): List<Image>

    @Insert
    fun insertAll(vararg images: Image): List<Long>

    @Delete
    fun delete(image: Image)

    /**
     * Matches on queue and URI rather than uid, so every matching row is removed, duplicates
     * included.
     */
    @Query("delete from image_db where queueId = :queueId and imageUri = :imageUri")
    fun removeImage(queueId: Long, imageUri: String)
}
