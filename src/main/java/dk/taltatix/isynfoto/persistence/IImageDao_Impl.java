/*
 * Stores, removes and reads Image rows in the image_db table through Room, and every method works
 * on the same Room database handle. The constructor builds three statements once: an insert, a
 * delete by uid, and a delete by queue id and URI. The methods reuse these statements on each
 * call. Each write runs in its own transaction, which is marked successful only after the
 * statement returns, so a thrown exception rolls it back. The read binds a queue id, maps each
 * cursor row to an Image and releases its pooled query afterwards.
 */
package dk.taltatix.isynfoto.persistence;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dk.taltatix.isynfoto.persistence.entities.Image;

import java.util.ArrayList;
import java.util.List;

public final class IImageDao_Impl implements IImageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Image> __insertionAdapterOfImage;

  private final EntityDeletionOrUpdateAdapter<Image> __deletionAdapterOfImage;

  private final SharedSQLiteStatement __preparedStmtOfRemoveImage;

  public IImageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImage = new EntityInsertionAdapter<Image>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so an Image not yet stored, with uid 0, does
        // not collide on that key; for an integer primary key SQLite then picks a new row id. OR
        // ABORT makes a conflicting row fail the statement with an exception instead of replacing
        // the stored one.
        return "INSERT OR ABORT INTO `image_db` (`uid`,`queueId`,`imageUri`,`note`,`roomId`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Image value) {
        // Parameter positions must match the column list in createQuery: uid, queueId, imageUri,
        // note, roomId. Null strings are bound as SQL NULL.
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getQueueId());
        if (value.getImageUri() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImageUri());
        }
        if (value.getNote() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNote());
        }
        stmt.bindLong(5, value.getRoomId());
      }
    };
    this.__deletionAdapterOfImage = new EntityDeletionOrUpdateAdapter<Image>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `image_db` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Image value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__preparedStmtOfRemoveImage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM image_db WHERE queueId = ? AND imageUri = ?";
        return _query;
      }
    };
  }

  @Override
  public List<Long> insertAll(final Image... images) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in the order of the array, and a call with no images returns an empty list.
      // If any insert aborts, the exception skips setTransactionSuccessful, and endTransaction
      // rolls back the whole batch.
      final List<Long> _result = __insertionAdapterOfImage.insertAndReturnIdsList(images);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Image image) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only the uid is bound, so the other fields of the passed Image play no part; a uid with no
      // row deletes nothing.
      __deletionAdapterOfImage.handle(image);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeImage(final long queueId, final String imageUri) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is bound before the transaction starts. It is released only in the
    // finally block after endTransaction, so it goes back for reuse whether or not the delete
    // succeeds.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveImage.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, queueId);
    _argIndex = 2;
    // A null imageUri binds NULL, and imageUri = NULL is never true in SQL, so such a call deletes
    // no rows.
    if (imageUri == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, imageUri);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveImage.release(_stmt);
    }
  }

  @Override
  public List<Image> loadAllForQueue(final long queueId) {
    final String _sql = "SELECT * FROM image_db WHERE queueId = ?";
    // The query comes from Room's pool, sized for one argument, and must be released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, queueId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfQueueId = CursorUtil.getColumnIndexOrThrow(_cursor, "queueId");
      final int _cursorIndexOfImageUri = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUri");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "roomId");
      final List<Image> _result = new ArrayList<Image>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Image _item;
        final long _tmpUid;
        _tmpUid = _cursor.getLong(_cursorIndexOfUid);
        final long _tmpQueueId;
        _tmpQueueId = _cursor.getLong(_cursorIndexOfQueueId);
        final String _tmpImageUri;
        // getString yields null for a NULL column, which matches the null strings that the insert
        // adapter stores.
        _tmpImageUri = _cursor.getString(_cursorIndexOfImageUri);
        final String _tmpNote;
        _tmpNote = _cursor.getString(_cursorIndexOfNote);
        final int _tmpRoomId;
        _tmpRoomId = _cursor.getInt(_cursorIndexOfRoomId);
        _item = new Image(_tmpUid,_tmpQueueId,_tmpImageUri,_tmpNote,_tmpRoomId);
        _result.add(_item);
      }
      // A queue id with no rows gives an empty list, never null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
