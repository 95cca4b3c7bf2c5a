package dk.taltatix.isynfoto.persistence

import androidx.room.Database
import androidx.room.RoomDatabase
import dk.taltatix.isynfoto.persistence.entities.Image

/**
 * Room database holding only the Image table and exposing its DAO; changing Image needs a new
 * version here.
 */
@Database(entities = arrayOf(Image::class), version = 1)
abstract class ImageDatabase : RoomDatabase() {
    abstract fun imageDao() : IImageDao

    companion object {
        /**
         * Same string as the table name Image declares.
         */
        const val IMAGE_DATABASE_NAME = "image_db"
    }
}
