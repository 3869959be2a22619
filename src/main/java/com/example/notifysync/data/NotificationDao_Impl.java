/*
 * Stores, updates, deletes and reads rows of the `notifications` table for the app through a
 * `RoomDatabase`, mapping each row to and from a `NotificationEntity` with twelve columns. Write
 * methods run as Kotlin suspend calls through `CoroutinesRoom.execute` with the transaction flag
 * set, and each opens its own transaction, so a failed statement is rolled back and never marked
 * successful. One-shot reads bind their arguments when called, then query on the coroutine path
 * and release the query object once the cursor is closed. The LiveData reads instead keep one
 * query object for their whole life and re-run it whenever the invalidation tracker reports a
 * change to `notifications`, so every insert, update or delete made here refreshes all live lists.
 */
package com.example.notifysync.data;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements `NotificationDao` over one database; the shared statements it holds are reused across
 * calls, so each `acquire()` must be paired with a `release()` in a `finally`.
 */
public final class NotificationDao_Impl implements NotificationDao {
  /**
   * Database that every statement, transaction and invalidation observer in this class runs
   * against.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the single insert statement used by `insert`; `insertAndReturnId` on it
   * yields the new row id.
   */
  private final EntityInsertionAdapter<NotificationEntity> __insertionAdapterOfNotificationEntity;

  /**
   * Reusable compiled UPDATE for `markAsRead`, with two placeholders filled per call.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkAsRead;

  /**
   * Reusable DELETE for `deleteOlderThan`, with one timestamp placeholder.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  /**
   * Reusable DELETE with no placeholders, removing only local rows of log type `notification`.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteLocalNotifications;

  /**
   * Reusable DELETE with no placeholders, removing only remote rows of log type `notification`.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteRemoteNotifications;

  /**
   * Reusable DELETE with no placeholders, removing rows of log type `connection` whatever their
   * remote flag.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteConnectionLogs;

  /**
   * Reusable DELETE narrowing remote `notification` rows to one package and one device id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteRemoteNotificationsByPackageAndDevice;

  /**
   * Reusable DELETE with no filter, which empties the table.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only builds the adapter and statement holders; no SQL is compiled here, since each holder
   * supplies its text through `createQuery()` when it is first acquired.
   */
  public NotificationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The column list and the `bind` indexes below must stay in the same order; adding a column
    // means a new placeholder and a renumbered bind.
    this.__insertionAdapterOfNotificationEntity = new EntityInsertionAdapter<NotificationEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL, so an entity built with id 0 inserts a NULL
        // id while one with id 7 inserts 7. `OR ABORT` makes a conflicting row throw, which leaves
        // the calling transaction unmarked and so rolled back.
        return "INSERT OR ABORT INTO `notifications` (`id`,`deviceId`,`sourceDeviceName`,`packageName`,`title`,`content`,`timestamp`,`logType`,`urgency`,`isRead`,`isRemote`,`notificationId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final NotificationEntity entity) {
        // Placeholder 1 is the id passed through `nullif`; placeholders 2 to 12 follow the column
        // list one for one.
        statement.bindLong(1, entity.getId());
        // `bindString` on the platform statement rejects null, so each string field here must be
        // non-null when inserted.
        statement.bindString(2, entity.getDeviceId());
        statement.bindString(3, entity.getSourceDeviceName());
        statement.bindString(4, entity.getPackageName());
        statement.bindString(5, entity.getTitle());
        statement.bindString(6, entity.getContent());
        statement.bindLong(7, entity.getTimestamp());
        statement.bindString(8, entity.getLogType());
        statement.bindLong(9, entity.getUrgency());
        // SQLite has no boolean type, so flags are stored as 1 for true and 0 for false; the
        // readers below map any non-zero back to true.
        final int _tmp = entity.isRead() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final int _tmp_1 = entity.isRemote() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        // The per-device notification id is stored apart from the row id; `getLastNotificationId`
        // reads its maximum.
        statement.bindLong(12, entity.getNotificationId());
      }
    };
    // Placeholder 1 is the notification id and placeholder 2 the device id, the reverse of
    // `markAsRead`'s parameter order.
    this.__preparedStmtOfMarkAsRead = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Both conditions must match, so the same notification id under a different device is left
        // unread; rows already read are rewritten to 1 with no visible change.
        final String _query = "UPDATE notifications SET isRead = 1 WHERE notificationId = ? AND deviceId = ?";
        return _query;
      }
    };
    // The comparison is strict: with `before` = 1000, a row at 999 is deleted and a row at 1000 is
    // kept.
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM notifications WHERE timestamp < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLocalNotifications = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Together with the remote and connection deletes this splits rows by log type and flag;
        // rows with any other log type are removed only by `deleteOlderThan` or `deleteAll`.
        final String _query = "DELETE FROM notifications WHERE logType = 'notification' AND isRemote = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRemoteNotifications = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM notifications WHERE logType = 'notification' AND isRemote = 1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteConnectionLogs = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Ignores `isRemote`, so both local and remote connection rows are removed.
        final String _query = "DELETE FROM notifications WHERE logType = 'connection'";
        return _query;
      }
    };
    // Placeholder 1 is the package name and placeholder 2 the device id, matching the method's
    // parameter order.
    this.__preparedStmtOfDeleteRemoteNotificationsByPackageAndDevice = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM notifications WHERE logType = 'notification' AND isRemote = 1 AND packageName = ? AND deviceId = ?";
        return _query;
      }
    };
    // Carries no WHERE, so every row of every log type and device goes, and all live lists below
    // re-run to empty.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM notifications";
        return _query;
      }
    };
  }

  /**
   * Suspends and resolves to the row id of the inserted row; a constraint failure surfaces as an
   * exception from the coroutine.
   */
  @Override
  public Object insert(final NotificationEntity notification,
      final Continuation<? super Long> $completion) {
    // `true` asks Room to run this write on its transaction path; the callable still opens its own
    // explicit transaction below.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // Begins before the insert so that `setTransactionSuccessful` is reached only when the
        // insert returned without throwing.
        __db.beginTransaction();
        try {
          // The adapter binds the entity, runs the insert and returns the new row id, boxed to
          // `Long` for the continuation.
          final Long _result = __insertionAdapterOfNotificationEntity.insertAndReturnId(notification);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Always ends the transaction, committing only when it was marked successful and
          // otherwise rolling back.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Resolves to `Unit`; how many rows matched is not reported, so an unknown device and
   * notification pair completes silently.
   */
  @Override
  public Object markAsRead(final String deviceId, final long notifId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquires the shared statement and binds it before the transaction, so the outer
        // `finally` must still release it if binding or the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsRead.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, notifId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, deviceId);
        // Nested `try` blocks keep the order: end the transaction first, then hand the statement
        // back for reuse.
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Without this release the shared statement would stay marked in use and later calls
          // would have to compile fresh copies.
          __preparedStmtOfMarkAsRead.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Resolves to the count of deleted rows, 0 when none is older than `before`.
   */
  @Override
  public Object deleteOlderThan(final long before, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        int _argIndex = 1;
        // The cutoff is compared against the stored `timestamp` as a plain long, so it must use
        // the same unit that inserts stored.
        _stmt.bindLong(_argIndex, before);
        try {
          __db.beginTransaction();
          try {
            // `executeUpdateDelete` returns the number of rows the DELETE changed, which becomes
            // the method result.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Same acquire, transaction, release sequence as `deleteOlderThan`, but with nothing to bind;
   * resolves to the number of local notification rows removed.
   */
  @Override
  public Object deleteLocalNotifications(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // No arguments are bound because the filter values are literal in the SQL text.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLocalNotifications.acquire();
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteLocalNotifications.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Resolves to the number of remote notification rows removed; local and connection rows stay.
   */
  @Override
  public Object deleteRemoteNotifications(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRemoteNotifications.acquire();
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteRemoteNotifications.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Resolves to the number of connection log rows removed.
   */
  @Override
  public Object deleteConnectionLogs(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConnectionLogs.acquire();
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteConnectionLogs.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Resolves to the count removed for the given package on the given device; other devices' rows
   * for the same package stay.
   */
  @Override
  public Object deleteRemoteNotificationsByPackageAndDevice(final String packageName,
      final String deviceId, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRemoteNotificationsByPackageAndDevice.acquire();
        // Binding happens before the transaction opens, inside the callable, so both strings must
        // be non-null or the bind throws before any delete runs.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, packageName);
        _argIndex = 2;
        _stmt.bindString(_argIndex, deviceId);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteRemoteNotificationsByPackageAndDevice.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Resolves to the total row count the table held before the delete.
   */
  @Override
  public Object deleteAll(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns every row, newest timestamp first, as an observable list rather than a suspend result.
   */
  @Override
  public LiveData getAll() {
    final String _sql = "SELECT * FROM notifications ORDER BY timestamp DESC";
    // Zero placeholders, since the query has no arguments; this one query object backs every
    // re-run of the LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes the `notifications` table only; any commit that touches it invalidates this
    // LiveData and triggers `call()` again. `false` means the query is not wrapped in a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"notifications"}, false, new Callable<List<NotificationEntity>>() {
      @Override
      @NonNull
      public List<NotificationEntity> call() throws Exception {
        // Runs the query without a cancellation signal and without copying the cursor; the cursor
        // is closed in `finally` even if mapping throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved once per run, before the loop; a renamed or missing
          // column makes `getColumnIndexOrThrow` throw instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSourceDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceDeviceName");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLogType = CursorUtil.getColumnIndexOrThrow(_cursor, "logType");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
          // Sized to the cursor's row count so the list does not grow while filling; with zero
          // rows the loop is skipped and an empty list is returned.
          final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
          // `moveToNext` starts before the first row, so the first call lands on row 0 and the
          // loop ends after the last row.
          while (_cursor.moveToNext()) {
            final NotificationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpSourceDeviceName;
            _tmpSourceDeviceName = _cursor.getString(_cursorIndexOfSourceDeviceName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpLogType;
            _tmpLogType = _cursor.getString(_cursorIndexOfLogType);
            final int _tmpUrgency;
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            // Any non-zero stored value reads as true: 1 gives true, 0 gives false.
            _tmpIsRead = _tmp != 0;
            final boolean _tmpIsRemote;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_1 != 0;
            final long _tmpNotificationId;
            _tmpNotificationId = _cursor.getLong(_cursorIndexOfNotificationId);
            // Argument order must match the entity constructor's parameter order exactly; a swap
            // between same-typed strings would compile and silently mix fields.
            _item = new NotificationEntity(_tmpId,_tmpDeviceId,_tmpSourceDeviceName,_tmpPackageName,_tmpTitle,_tmpContent,_tmpTimestamp,_tmpLogType,_tmpUrgency,_tmpIsRead,_tmpIsRemote,_tmpNotificationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // `_statement` is reused on every re-run of this callable, so `release()` is not called on it
      // after each call the way the one-shot reads do. That happens only when the callable is
      // finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Counts unread rows for one device across every log type; for a device with three unread rows
   * it resolves to 3.
   */
  @Override
  public Object getUnreadCount(final String deviceId, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM notifications WHERE isRead = 0 AND deviceId = ?";
    // Acquired and bound on the caller's thread when the method is called, before the coroutine
    // runs, so the device id is fixed at call time.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, deviceId);
    // A fresh signal per call is handed to `CoroutinesRoom.execute` together with the read, which
    // runs with the transaction flag off.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // `COUNT(*)` yields exactly one row even when nothing matches, so the normal path reads
          // 0 or more from column 0.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Falls back to 0 if the cursor somehow has no row, so the result is never null.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after the cursor closes because this query object is used once; the LiveData
          // readers instead keep theirs.
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Resolves to one device's unread rows of any log type, newest first, as a one-off list that
   * does not update later.
   */
  @Override
  public Object getUnreadByDevice(final String deviceId,
      final Continuation<? super List<NotificationEntity>> $completion) {
    // `deviceId` is the only bound argument; read state and ordering are fixed in the SQL.
    final String _sql = "SELECT * FROM notifications WHERE isRead = 0 AND deviceId = ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, deviceId);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NotificationEntity>>() {
      @Override
      @NonNull
      public List<NotificationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSourceDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceDeviceName");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLogType = CursorUtil.getColumnIndexOrThrow(_cursor, "logType");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
          final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NotificationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpSourceDeviceName;
            _tmpSourceDeviceName = _cursor.getString(_cursorIndexOfSourceDeviceName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpLogType;
            _tmpLogType = _cursor.getString(_cursorIndexOfLogType);
            final int _tmpUrgency;
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final boolean _tmpIsRemote;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_1 != 0;
            final long _tmpNotificationId;
            _tmpNotificationId = _cursor.getLong(_cursorIndexOfNotificationId);
            _item = new NotificationEntity(_tmpId,_tmpDeviceId,_tmpSourceDeviceName,_tmpPackageName,_tmpTitle,_tmpContent,_tmpTimestamp,_tmpLogType,_tmpUrgency,_tmpIsRead,_tmpIsRemote,_tmpNotificationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Observable list of remote rows with log type `notification`, newest first; it re-runs on every
   * change to the table, even changes to rows it filters out.
   */
  @Override
  public LiveData getRemoteNotifications() {
    // The filters mirror `deleteRemoteNotifications`, so after that delete this list re-runs to
    // empty.
    final String _sql = "SELECT * FROM notifications WHERE logType = 'notification' AND isRemote = 1 ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"notifications"}, false, new Callable<List<NotificationEntity>>() {
      @Override
      @NonNull
      public List<NotificationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSourceDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceDeviceName");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLogType = CursorUtil.getColumnIndexOrThrow(_cursor, "logType");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
          final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NotificationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpSourceDeviceName;
            _tmpSourceDeviceName = _cursor.getString(_cursorIndexOfSourceDeviceName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpLogType;
            _tmpLogType = _cursor.getString(_cursorIndexOfLogType);
            final int _tmpUrgency;
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final boolean _tmpIsRemote;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_1 != 0;
            final long _tmpNotificationId;
            _tmpNotificationId = _cursor.getLong(_cursorIndexOfNotificationId);
            _item = new NotificationEntity(_tmpId,_tmpDeviceId,_tmpSourceDeviceName,_tmpPackageName,_tmpTitle,_tmpContent,_tmpTimestamp,_tmpLogType,_tmpUrgency,_tmpIsRead,_tmpIsRemote,_tmpNotificationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Tied to the callable's lifetime, not to any single run of `call()`.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Observable list of connection log rows from local and remote sources alike, newest first.
   */
  @Override
  public LiveData getConnectionLogs() {
    // Matches exactly the rows `deleteConnectionLogs` removes.
    final String _sql = "SELECT * FROM notifications WHERE logType = 'connection' ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"notifications"}, false, new Callable<List<NotificationEntity>>() {
      @Override
      @NonNull
      public List<NotificationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSourceDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceDeviceName");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLogType = CursorUtil.getColumnIndexOrThrow(_cursor, "logType");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
          final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NotificationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpSourceDeviceName;
            _tmpSourceDeviceName = _cursor.getString(_cursorIndexOfSourceDeviceName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpLogType;
            _tmpLogType = _cursor.getString(_cursorIndexOfLogType);
            final int _tmpUrgency;
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final boolean _tmpIsRemote;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_1 != 0;
            final long _tmpNotificationId;
            _tmpNotificationId = _cursor.getLong(_cursorIndexOfNotificationId);
            _item = new NotificationEntity(_tmpId,_tmpDeviceId,_tmpSourceDeviceName,_tmpPackageName,_tmpTitle,_tmpContent,_tmpTimestamp,_tmpLogType,_tmpUrgency,_tmpIsRead,_tmpIsRemote,_tmpNotificationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Observable list of local rows with log type `notification`, newest first.
   */
  @Override
  public LiveData getLocalNotifications() {
    // Matches exactly the rows `deleteLocalNotifications` removes.
    final String _sql = "SELECT * FROM notifications WHERE logType = 'notification' AND isRemote = 0 ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"notifications"}, false, new Callable<List<NotificationEntity>>() {
      @Override
      @NonNull
      public List<NotificationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSourceDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceDeviceName");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLogType = CursorUtil.getColumnIndexOrThrow(_cursor, "logType");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
          final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NotificationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpSourceDeviceName;
            _tmpSourceDeviceName = _cursor.getString(_cursorIndexOfSourceDeviceName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpLogType;
            _tmpLogType = _cursor.getString(_cursorIndexOfLogType);
            final int _tmpUrgency;
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final boolean _tmpIsRemote;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_1 != 0;
            final long _tmpNotificationId;
            _tmpNotificationId = _cursor.getLong(_cursorIndexOfNotificationId);
            _item = new NotificationEntity(_tmpId,_tmpDeviceId,_tmpSourceDeviceName,_tmpPackageName,_tmpTitle,_tmpContent,_tmpTimestamp,_tmpLogType,_tmpUrgency,_tmpIsRead,_tmpIsRemote,_tmpNotificationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * One-off list of unread rows across every device and log type, newest first; unlike
   * `getUnreadByDevice` nothing is bound.
   */
  @Override
  public Object getAllUnread(
      final Continuation<? super List<NotificationEntity>> $completion) {
    // Zero placeholders, so the statement is acquired with an argument count of 0.
    final String _sql = "SELECT * FROM notifications WHERE isRead = 0 ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NotificationEntity>>() {
      @Override
      @NonNull
      public List<NotificationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSourceDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceDeviceName");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLogType = CursorUtil.getColumnIndexOrThrow(_cursor, "logType");
          final int _cursorIndexOfUrgency = CursorUtil.getColumnIndexOrThrow(_cursor, "urgency");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "isRemote");
          final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
          final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NotificationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpSourceDeviceName;
            _tmpSourceDeviceName = _cursor.getString(_cursorIndexOfSourceDeviceName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpLogType;
            _tmpLogType = _cursor.getString(_cursorIndexOfLogType);
            final int _tmpUrgency;
            _tmpUrgency = _cursor.getInt(_cursorIndexOfUrgency);
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final boolean _tmpIsRemote;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRemote);
            _tmpIsRemote = _tmp_1 != 0;
            final long _tmpNotificationId;
            _tmpNotificationId = _cursor.getLong(_cursorIndexOfNotificationId);
            _item = new NotificationEntity(_tmpId,_tmpDeviceId,_tmpSourceDeviceName,_tmpPackageName,_tmpTitle,_tmpContent,_tmpTimestamp,_tmpLogType,_tmpUrgency,_tmpIsRead,_tmpIsRemote,_tmpNotificationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Resolves to the largest stored notification id for a device, or null when the device has no
   * rows; with ids 4 and 9 it resolves to 9.
   */
  @Override
  public Object getLastNotificationId(final String deviceId,
      final Continuation<? super Long> $completion) {
    // `MAX` over no matching rows still returns one row whose value is NULL, which is why the null
    // check below is needed.
    final String _sql = "SELECT MAX(notificationId) FROM notifications WHERE deviceId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, deviceId);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // An aggregate query returns a row on the normal path, so this branch is entered and the
          // NULL test decides the result.
          if (_cursor.moveToFirst()) {
            // Reading NULL with `getLong` would give 0, which could not be told apart from a real
            // id of 0, so NULL is mapped to a null `Long` instead.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getLong(0);
            }
          } else {
            // Null here too, so a missing row and a device with no rows give the same result.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Every mapped column is a long, int, boolean or string read directly from the cursor, so no
   * type converters are listed.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
