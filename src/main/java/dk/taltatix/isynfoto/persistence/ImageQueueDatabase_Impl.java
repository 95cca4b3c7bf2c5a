/*
 * Implements ImageQueueDatabase on Room's SQLite helper, with one table, imagequeue_db, holding
 * one row per queue of pictures: its inspection, organisation, site and user ids, the lease's
 * company, department, lease and tenant numbers, address, inspection type and cdltString. onOpen
 * keeps the database and starts invalidation tracking before builder callbacks run. imageQueueDao
 * returns one IImageQueueDao_Impl shared by every caller, and clearAllTables deletes every row off
 * the main thread.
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
 * Room database for imagequeue_db. The table is named after the file, as the SQL in
 * IImageQueueDao_Impl expects.
 */
public final class ImageQueueDatabase_Impl extends ImageQueueDatabase {
  /**
   * Created by imageQueueDao on first call; volatile so a thread reading it without the lock sees
   * it complete.
   */
  private volatile IImageQueueDao _iImageQueueDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version; the identity strings are kept in the file and
    // checked on each open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is NOT NULL, so each queue row must carry all of its lease and inspection
        // fields; the autoincremented uid is what image_db's queueId holds.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `imagequeue_db` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `inspectionId` INTEGER NOT NULL, `orgId` INTEGER NOT NULL, `siteId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `companyNo` INTEGER NOT NULL, `departmentNo` INTEGER NOT NULL, `leaseNo` INTEGER NOT NULL, `tenantNo` INTEGER NOT NULL, `address` TEXT NOT NULL, `inspectionType` TEXT NOT NULL, `cdltString` TEXT NOT NULL)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when Room rebuilds the schema from scratch.
        _db.execSQL("DROP TABLE IF EXISTS `imagequeue_db`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Each builder callback hears that the file was just created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // onOpen runs after creation or migration, so tracking starts on the final schema.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }
    }, "imagequeue_db_1", "imagequeue_db_1");
    // The file name is configuration.name, so the test's builder naming imagequeue_db reaches
    // these rows.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers of imagequeue_db rerun their queries after writes to it.
    return new InvalidationTracker(this, "imagequeue_db");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless the builder allowed it.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `imagequeue_db`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after endTransaction; VACUUM is skipped while an outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public IImageQueueDao imageQueueDao() {
    // Once set, callers skip synchronisation; the locked recheck keeps a single instance when
    // threads race.
    if (_iImageQueueDao != null) {
      return _iImageQueueDao;
    } else {
      synchronized(this) {
        if(_iImageQueueDao == null) {
          _iImageQueueDao = new IImageQueueDao_Impl(this);
        }
        return _iImageQueueDao;
      }
    }
  }
}
