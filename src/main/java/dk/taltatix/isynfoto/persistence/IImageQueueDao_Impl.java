/*
 * Persists and looks up ImageQueue rows in imagequeue_db through Room, and all methods share one
 * database handle. The constructor prepares an insert adapter covering all twelve columns and a
 * delete-by-uid adapter, which insertAll and delete reuse inside their own transactions. Two read
 * methods filter by orgId, siteId and userId. loadForInspection also filters by inspectionId and
 * turns at most one row into an ImageQueue, while loadAll maps every matching row into a list.
 * Each read borrows a pooled query, then closes its cursor and releases the query in a finally
 * block.
 */
package dk.taltatix.isynfoto.persistence;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dk.taltatix.isynfoto.persistence.entities.ImageQueue;

import java.util.ArrayList;
import java.util.List;

public final class IImageQueueDao_Impl implements IImageQueueDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ImageQueue> __insertionAdapterOfImageQueue;

  private final EntityDeletionOrUpdateAdapter<ImageQueue> __deletionAdapterOfImageQueue;

  public IImageQueueDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImageQueue = new EntityInsertionAdapter<ImageQueue>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores a uid of 0 as NULL; for an integer primary key SQLite then assigns
        // the row id, which insertAll returns. OR ABORT makes a constraint conflict throw rather
        // than overwrite a stored queue.
        return "INSERT OR ABORT INTO `imagequeue_db` (`uid`,`inspectionId`,`orgId`,`siteId`,`userId`,`companyNo`,`departmentNo`,`leaseNo`,`tenantNo`,`address`,`inspectionType`,`cdltString`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImageQueue value) {
        // Indexes 1 to 12 follow the column list in createQuery. The nine numeric fields are bound
        // as longs, so the int getters widen without loss, and each of the three strings binds
        // NULL when absent.
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getInspectionId());
        stmt.bindLong(3, value.getOrgId());
        stmt.bindLong(4, value.getSiteId());
        stmt.bindLong(5, value.getUserId());
        stmt.bindLong(6, value.getCompanyNo());
        stmt.bindLong(7, value.getDepartmentNo());
        stmt.bindLong(8, value.getLeaseNo());
        stmt.bindLong(9, value.getTenantNo());
        if (value.getAddress() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getAddress());
        }
        if (value.getInspectionType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getInspectionType());
        }
        if (value.getCdltString() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCdltString());
        }
      }
    };
    this.__deletionAdapterOfImageQueue = new EntityDeletionOrUpdateAdapter<ImageQueue>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `imagequeue_db` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImageQueue value) {
        // Deletion matches on uid alone; no other field of the passed queue is used.
        stmt.bindLong(1, value.getUid());
      }
    };
  }

  @Override
  public List<Long> insertAll(final ImageQueue... imageQueues) {
    // Room rejects this blocking call when the current thread is inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids are returned in array order. When one insert aborts, setTransactionSuccessful is
      // skipped and endTransaction rolls back every row of the call.
      final List<Long> _result = __insertionAdapterOfImageQueue.insertAndReturnIdsList(imageQueues);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ImageQueue imageQueue) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the uid and executes the delete; a uid that matches no row changes nothing.
      __deletionAdapterOfImageQueue.handle(imageQueue);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ImageQueue loadForInspection(final int orgId, final int siteId, final int userId,
      final long inspectionId) {
    final String _sql = "SELECT * FROM imagequeue_db WHERE orgId = ? AND siteId = ? AND userId = ? AND inspectionId = ?";
    // The pooled query is sized for the four arguments. The int ids widen to longs when bound, and
    // the query is released together with the cursor in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orgId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, siteId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, inspectionId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is resolved by name before any row is read, and getColumnIndexOrThrow
      // fails at once if the result lacks one of the twelve columns.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfInspectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectionId");
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "orgId");
      final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfCompanyNo = CursorUtil.getColumnIndexOrThrow(_cursor, "companyNo");
      final int _cursorIndexOfDepartmentNo = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentNo");
      final int _cursorIndexOfLeaseNo = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseNo");
      final int _cursorIndexOfTenantNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tenantNo");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfInspectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectionType");
      final int _cursorIndexOfCdltString = CursorUtil.getColumnIndexOrThrow(_cursor, "cdltString");
      final ImageQueue _result;
      // Only the first row is read. The SQL has no ORDER BY, so if several rows share these four
      // values, which one comes back is not fixed. No match gives null, which callers must handle.
      if(_cursor.moveToFirst()) {
        final long _tmpUid;
        _tmpUid = _cursor.getLong(_cursorIndexOfUid);
        final long _tmpInspectionId;
        _tmpInspectionId = _cursor.getLong(_cursorIndexOfInspectionId);
        final int _tmpOrgId;
        // Apart from uid and inspectionId, the numeric columns are read with getInt to match the
        // int parameters of the ImageQueue constructor. String columns come back null where NULL
        // was stored.
        _tmpOrgId = _cursor.getInt(_cursorIndexOfOrgId);
        final int _tmpSiteId;
        _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        final int _tmpCompanyNo;
        _tmpCompanyNo = _cursor.getInt(_cursorIndexOfCompanyNo);
        final int _tmpDepartmentNo;
        _tmpDepartmentNo = _cursor.getInt(_cursorIndexOfDepartmentNo);
        final int _tmpLeaseNo;
        _tmpLeaseNo = _cursor.getInt(_cursorIndexOfLeaseNo);
        final int _tmpTenantNo;
        _tmpTenantNo = _cursor.getInt(_cursorIndexOfTenantNo);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final String _tmpInspectionType;
        _tmpInspectionType = _cursor.getString(_cursorIndexOfInspectionType);
        final String _tmpCdltString;
        _tmpCdltString = _cursor.getString(_cursorIndexOfCdltString);
        // The constructor argument order mirrors the column order of the insert statement.
        _result = new ImageQueue(_tmpUid,_tmpInspectionId,_tmpOrgId,_tmpSiteId,_tmpUserId,_tmpCompanyNo,_tmpDepartmentNo,_tmpLeaseNo,_tmpTenantNo,_tmpAddress,_tmpInspectionType,_tmpCdltString);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ImageQueue> loadAll(final int orgId, final int siteId, final int userId) {
    // Uses the same filter as loadForInspection without inspectionId, so it returns every queue
    // for one combination of org, site and user.
    final String _sql = "SELECT * FROM imagequeue_db WHERE orgId = ? AND siteId = ? AND userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orgId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, siteId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfInspectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectionId");
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "orgId");
      final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfCompanyNo = CursorUtil.getColumnIndexOrThrow(_cursor, "companyNo");
      final int _cursorIndexOfDepartmentNo = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentNo");
      final int _cursorIndexOfLeaseNo = CursorUtil.getColumnIndexOrThrow(_cursor, "leaseNo");
      final int _cursorIndexOfTenantNo = CursorUtil.getColumnIndexOrThrow(_cursor, "tenantNo");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfInspectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectionType");
      final int _cursorIndexOfCdltString = CursorUtil.getColumnIndexOrThrow(_cursor, "cdltString");
      // The list is presized from the cursor's row count; with no matches the loop never runs and
      // an empty list is returned.
      final List<ImageQueue> _result = new ArrayList<ImageQueue>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ImageQueue _item;
        final long _tmpUid;
        _tmpUid = _cursor.getLong(_cursorIndexOfUid);
        final long _tmpInspectionId;
        _tmpInspectionId = _cursor.getLong(_cursorIndexOfInspectionId);
        final int _tmpOrgId;
        _tmpOrgId = _cursor.getInt(_cursorIndexOfOrgId);
        final int _tmpSiteId;
        _tmpSiteId = _cursor.getInt(_cursorIndexOfSiteId);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        final int _tmpCompanyNo;
        _tmpCompanyNo = _cursor.getInt(_cursorIndexOfCompanyNo);
        final int _tmpDepartmentNo;
        _tmpDepartmentNo = _cursor.getInt(_cursorIndexOfDepartmentNo);
        final int _tmpLeaseNo;
        _tmpLeaseNo = _cursor.getInt(_cursorIndexOfLeaseNo);
        final int _tmpTenantNo;
        _tmpTenantNo = _cursor.getInt(_cursorIndexOfTenantNo);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final String _tmpInspectionType;
        _tmpInspectionType = _cursor.getString(_cursorIndexOfInspectionType);
        final String _tmpCdltString;
        _tmpCdltString = _cursor.getString(_cursorIndexOfCdltString);
        _item = new ImageQueue(_tmpUid,_tmpInspectionId,_tmpOrgId,_tmpSiteId,_tmpUserId,_tmpCompanyNo,_tmpDepartmentNo,_tmpLeaseNo,_tmpTenantNo,_tmpAddress,_tmpInspectionType,_tmpCdltString);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, so the pooled query is handed back only
      // once its rows are no longer read, including when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
