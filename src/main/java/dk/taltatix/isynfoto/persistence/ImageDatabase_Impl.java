/*
 * Implements ImageDatabase on Room's SQLite helper. createOpenHelper builds the helper, whose
 * delegate creates the image_db table and its queueId index at schema version 1. onOpen keeps the
 * opened database and starts change tracking before any builder callback runs. imageDao hands
 * every caller one IImageDao_Impl, built on first use, and clearAllTables empties the table away
 * from the main thread.
 */
package dk.taltatix.isynfoto.persistence;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;

/**
 * Room database for image_db. The table is named after the file, as the SQL in IImageDao_Impl
 * expects. Image's foreign key points at imagequeue_db, a table in another database file, so it is
 * not declared here: SQLite could not check it, and inserts would fail on the missing table.
 */
public final class ImageDatabase_Impl extends ImageDatabase {
  /**
   * Set once by imageDao; volatile so the unlocked read there sees a fully built DAO made on
   * another thread.
   */
  private volatile IImageDao _iImageDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Room stores the two identity strings in the database and compares them on open, so a schema
    // that differs from the file's is caught.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT keeps SQLite from reusing the uid of a deleted image; queueId holds the
        // uid of the image's queue.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `image_db` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `queueId` INTEGER NOT NULL, `imageUri` TEXT NOT NULL, `note` TEXT NOT NULL, `roomId` INTEGER NOT NULL)");
        // Lets lookups by queueId find a queue's images without scanning the whole table.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_image_db_queueId` ON `image_db` (`queueId`)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room calls this when it must rebuild the schema, as in a destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `image_db`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks added on the database builder, null when none were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored and tracked before the callbacks run, so they can already query through the
        // database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }
    }, "image_db_1", "image_db_1");
    // configuration.name is the name given to Room.databaseBuilder, so a builder naming image_db
    // opens this file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Queries observing image_db are told when a write changes it.
    return new InvalidationTracker(this, "image_db");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `image_db`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction, a full WAL checkpoint writes the deletion into the main file;
      // VACUUM, which SQLite refuses inside a transaction, then shrinks it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public IImageDao imageDao() {
    // Double-checked locking: the fast path skips the lock once set, and the second check inside
    // it stops two racing threads from building two DAOs.
    if (_iImageDao != null) {
      return _iImageDao;
    } else {
      synchronized(this) {
        if(_iImageDao == null) {
          _iImageDao = new IImageDao_Impl(this);
        }
        return _iImageDao;
      }
    }
  }
}
