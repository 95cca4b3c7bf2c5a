package dk.taltatix.isynfoto.persistence

import androidx.room.Database
import androidx.room.RoomDatabase
import dk.taltatix.isynfoto.persistence.entities.ImageQueue

/**
 * Room database holding only the ImageQueue table and exposing its DAO; changing ImageQueue needs
 * a new version here.
 */
@Database(entities = arrayOf(ImageQueue::class), version = 1)
abstract class ImageQueueDatabase : RoomDatabase() {
    abstract fun imageQueueDao() : IImageQueueDao

    companion object {
        /**
         * Same string as the table name ImageQueue declares.
         */
        const val IMAGE_QUEUE_DATABASE_NAME = "imagequeue_db"
    }
}
