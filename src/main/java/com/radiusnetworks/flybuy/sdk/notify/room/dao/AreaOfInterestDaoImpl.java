/*
 * Stores areas of interest, each an integer id and beacon major, in the areas_of_interest table
 * and reads them back through suspending calls. The constructor prepares reusable insert, update
 * and delete-all statements against the shared RoomDatabase. Each write method runs its statement
 * inside an explicit transaction that commits only if the statement finishes without throwing.
 * findById builds a fresh parameterized query on every call. upsert runs the interface's default
 * implementation inside one transaction, so whatever that body writes commits or rolls back
 * together.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.radiusnetworks.flybuy.sdk.notify.room.domain.AreaOfInterest;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

final public class AreaOfInterestDaoImpl implements AreaOfInterestDao {
	private final RoomDatabase database;

	/**
	 * Inserts with OR IGNORE, so a row whose id is already stored is left unchanged. Its slot in
	 * the returned id list is -1 rather than a row id.
	 */
	private final EntityInsertionAdapter<AreaOfInterest> insertAdapter;

	/**
	 * Rewrites both columns of the row whose id matches the entity. With OR ABORT a constraint
	 * failure throws, and inside updateAll that skips setTransactionSuccessful, so the whole batch
	 * rolls back.
	 */
	private final EntityDeletionOrUpdateAdapter<AreaOfInterest> updateAdapter;

	/**
	 * Removes every row. SharedSQLiteStatement compiles the statement once and lends it out
	 * through acquire and release, so repeated calls reuse it.
	 */
	private final SharedSQLiteStatement deleteAllStatement;

	/**
	 * Returns no converter classes, because both columns are plain integers.
	 */
	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}

	public AreaOfInterestDaoImpl(RoomDatabase database) {
		this.database = database;
		this.insertAdapter = new EntityInsertionAdapter<AreaOfInterest>(database) {
			@Override
			public String createQuery() {
				return "INSERT OR IGNORE INTO `areas_of_interest` (`id`,`beaconMajor`) VALUES (?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, AreaOfInterest entity) {
				statement.bindLong(1, entity.getId());
				statement.bindLong(2, entity.getBeaconMajor());
			}
		};
		// The delete adapter is built but never kept.
		new EntityDeletionOrUpdateAdapter<AreaOfInterest>(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM `areas_of_interest` WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, AreaOfInterest entity) {
				statement.bindLong(1, entity.getId());
			}
		};
		this.updateAdapter = new EntityDeletionOrUpdateAdapter<AreaOfInterest>(database) {
			@Override
			public String createQuery() {
				return "UPDATE OR ABORT `areas_of_interest` SET `id` = ?,`beaconMajor` = ? WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, AreaOfInterest entity) {
				statement.bindLong(1, entity.getId());
				statement.bindLong(2, entity.getBeaconMajor());
				// The id is bound twice, once as the new value and again as the WHERE key, so an
				// update never moves a row to a different id.
				statement.bindLong(3, entity.getId());
			}
		};
		this.deleteAllStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "DELETE FROM areas_of_interest";
				return _query;
			}
		};
	}

	/**
	 * withTransaction suspends the caller until the default body finishes. A throw from that body
	 * rolls back everything it wrote.
	 */
	@Override
	public Object upsert(final AreaOfInterest[] areasOfInterest,
			Continuation<? super Unit> continuation) {
		return RoomDatabaseKt.withTransaction(database, (innerContinuation) -> {
			return AreaOfInterestDao.DefaultImpls.upsert(AreaOfInterestDaoImpl.this, areasOfInterest, innerContinuation);
		}, continuation);
	}

	@Override
	public Object findById(final int aoiId, Continuation<? super AreaOfInterest> continuation) {
		final String _sql = "SELECT * FROM areas_of_interest WHERE id = ?";
		// The pooled query holds one argument slot. The finally block releases it after closing
		// the cursor, so it must not be used after the call returns.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		_statement.bindLong(1, aoiId);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		// The false flag means the read runs without a transaction. The cancellation signal lets a
		// cancelled coroutine stop the query.
		return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<AreaOfInterest>() {
			@Override
			public AreaOfInterest call() throws Exception {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfBeaconMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconMajor");
					final AreaOfInterest _result;
					// Only the first matching row is read. When no row matches the method returns
					// null, so findById(7) with no row 7 gives null.
					if (_cursor.moveToFirst()) {
						final int _tmpId;
						_tmpId = _cursor.getInt(_cursorIndexOfId);
						final int _tmpBeaconMajor;
						_tmpBeaconMajor = _cursor.getInt(_cursorIndexOfBeaconMajor);
						_result = new AreaOfInterest(_tmpId, _tmpBeaconMajor);
					} else {
						_result = null;
					}
					return _result;
				} finally {
					_cursor.close();
					_statement.release();
				}
			}
		}, continuation);
	}

	@Override
	public Object insertAll(final AreaOfInterest[] aois, Continuation<? super List<Long>> continuation) {
		return CoroutinesRoom.execute(database, true, new Callable<List<Long>>() {
			@Override
			public List<Long> call() throws Exception {
				database.beginTransaction();
				try {
					// The list has one entry per input element, in array order. For example,
					// inserting ids 1 and 2 when 1 is already stored gives [-1, a row id for 2].
					final List<Long> _result = insertAdapter.insertAndReturnIdsList(aois);
					database.setTransactionSuccessful();
					return _result;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object updateAll(final AreaOfInterest[] aois, Continuation<? super Unit> continuation) {
		return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
			@Override
			public Unit call() throws Exception {
				database.beginTransaction();
				try {
					// handleMultiple runs the update once for each element. An id with no matching
					// row changes nothing and does not throw.
					updateAdapter.handleMultiple(aois);
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object deleteAll(Continuation<? super Unit> continuation) {
		return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
			@Override
			public Unit call() throws Exception {
				// The statement is taken before the transaction and handed back in finally after
				// the transaction ends, so it returns to the pool even when the delete throws.
				final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
				database.beginTransaction();
				try {
					_stmt.executeUpdateDelete();
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
					deleteAllStatement.release(_stmt);
				}
			}
		}, continuation);
	}
}
