/*
 * Implements SiteDao with inserts, updates, a full delete and reads on the sites table, each run
 * through CoroutinesRoom.execute except replaceAll, which runs in one withTransaction block. All
 * writes share bindSite for the six column values, and all reads share readSites to turn cursor
 * rows into Site objects. The bind order and the column names must therefore match the SQL
 * strings. getAll goes through the query helper, while findById uses the same row mapping and
 * keeps only the first row.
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

import com.radiusnetworks.flybuy.sdk.notify.room.NotifyTypeConverters;
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access to the sites table. The campaign id list is stored as a JSON array.
 */
final public class SiteDaoImpl implements SiteDao {
	private final RoomDatabase database;

	/**
	 * Each insert call reuses this adapter; with OR IGNORE, a site whose id already has a row is
	 * skipped, not replaced.
	 */
	private final EntityInsertionAdapter<Site> insertAdapter;

	/**
	 * Binds seven arguments: the six SET values from bindSite, then the id again for the WHERE
	 * clause.
	 */
	private final EntityDeletionOrUpdateAdapter<Site> updateAdapter;

	private final SharedSQLiteStatement deleteAllStatement;

	private final NotifyTypeConverters converters = new NotifyTypeConverters();

	public SiteDaoImpl(RoomDatabase database) {
		this.database = database;
		this.insertAdapter = new EntityInsertionAdapter<Site>(database) {
			@Override
			public String createQuery() {
				// A skipped row yields -1 in the list that insertAll returns. For example,
				// inserting ids 3 and 4 when 3 already exists gives -1 first, then the new row id.
				return "INSERT OR IGNORE INTO `sites` (`id`,`distanceMeters`,`latitude`,`longitude`,`campaignIds`,`beaconMinor`) VALUES (?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, Site entity) {
				bindSite(statement, entity);
			}
		};
		this.updateAdapter = new EntityDeletionOrUpdateAdapter<Site>(database) {
			@Override
			public String createQuery() {
				// bindSite writes the same id into SET as the seventh argument uses in WHERE, so a
				// matched row keeps its id.
				return "UPDATE OR ABORT `sites` SET `id` = ?,`distanceMeters` = ?,`latitude` = ?,`longitude` = ?,`campaignIds` = ?,`beaconMinor` = ? WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, Site entity) {
				bindSite(statement, entity);
				// A site whose id matches no row updates nothing and raises no error.
				statement.bindLong(7, entity.getId());
			}
		};
		this.deleteAllStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM sites";
			}
		};
	}

	/**
	 * Fills parameters 1 to 6 in the column order shared by the INSERT and UPDATE strings, and
	 * both adapters call it so that order is set in one place.
	 */
	private void bindSite(SupportSQLiteStatement statement, Site entity) {
		statement.bindLong(1, entity.getId());
		// distanceMeters is written as a double but readSites reads it back with getFloat.
		statement.bindDouble(2, entity.getDistanceMeters());
		statement.bindString(3, entity.getLatitude());
		statement.bindString(4, entity.getLongitude());
		// integerListToJson returns null for a null list, which is bound as SQL NULL. The list [3,
		// 5] is stored as the text [3,5].
		final String _tmp = converters.integerListToJson(entity.getCampaignIds());
		if (_tmp == null) {
			statement.bindNull(5);
		} else {
			statement.bindString(5, _tmp);
		}
		// A null beaconMinor is stored as SQL NULL, and readSites turns it back into null.
		if (entity.getBeaconMinor() == null) {
			statement.bindNull(6);
		} else {
			statement.bindLong(6, entity.getBeaconMinor());
		}
	}

	/**
	 * Expects a cursor over all columns of sites, looks each index up once by name and builds one
	 * Site per row. The caller closes the cursor.
	 */
	private List<Site> readSites(Cursor _cursor) {
		final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
		final int _cursorIndexOfDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceMeters");
		final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
		final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
		final int _cursorIndexOfCampaignIds = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignIds");
		final int _cursorIndexOfBeaconMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconMinor");
		final List<Site> _result = new ArrayList<Site>(_cursor.getCount());
		while (_cursor.moveToNext()) {
			final Integer _tmpBeaconMinor;
			// The isNull check keeps a NULL minor as null instead of reading it as a number.
			if (_cursor.isNull(_cursorIndexOfBeaconMinor)) {
				_tmpBeaconMinor = null;
			} else {
				_tmpBeaconMinor = _cursor.getInt(_cursorIndexOfBeaconMinor);
			}
			// campaignIds text goes through jsonToIntegerList, which logs JSON it cannot parse and
			// gives a null list.
			_result.add(new Site(
				_cursor.getInt(_cursorIndexOfId),
				_cursor.getFloat(_cursorIndexOfDistanceMeters),
				_cursor.getString(_cursorIndexOfLatitude),
				_cursor.getString(_cursorIndexOfLongitude),
				converters.jsonToIntegerList(_cursor.getString(_cursorIndexOfCampaignIds)),
				_tmpBeaconMinor));
		}
		return _result;
	}

	/**
	 * With a null id the SQL must have no placeholder; otherwise the id is bound as the only
	 * argument. getAll passes null, so its query is acquired with 0 arguments.
	 */
	private Object query(final String _sql, final Integer id, final Continuation<? super List<Site>> continuation) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, id == null ? 0 : 1);
		if (id != null) {
			_statement.bindLong(1, id);
		}
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		// A read outside a transaction; the signal lets a cancelled coroutine cancel the query.
		return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<Site>>() {
			@Override
			public List<Site> call() throws Exception {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					return readSites(_cursor);
				} finally {
					// Runs even when mapping throws, so the cursor is closed and the pooled query
					// is returned.
					_cursor.close();
					_statement.release();
				}
			}
		}, continuation);
	}

	@Override
	public Object replaceAll(final Site[] sites, Continuation<? super Unit> continuation) {
		// Runs the interface's default replaceAll body with this DAO inside one suspending
		// transaction, so its steps commit or roll back together.
		return RoomDatabaseKt.withTransaction(database, (innerContinuation) -> {
			return SiteDao.DefaultImpls.replaceAll(SiteDaoImpl.this, sites, innerContinuation);
		}, continuation);
	}

	@Override
	public Object getAll(Continuation<? super List<Site>> continuation) {
		return query("SELECT * FROM sites", null, continuation);
	}

	// Null when no site has this id.
	@Override
	public Object findById(final int id, final Continuation<? super Site> continuation) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sites WHERE id = ?", 1);
		_statement.bindLong(1, id);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Site>() {
			@Override
			public Site call() throws Exception {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					final List<Site> _result = readSites(_cursor);
					// readSites maps every row, but only the first is kept, and an empty result
					// gives null.
					return _result.isEmpty() ? null : _result.get(0);
				} finally {
					_cursor.close();
					_statement.release();
				}
			}
		}, continuation);
	}

	@Override
	public Object insertAll(final Site[] sites, Continuation<? super List<Long>> continuation) {
		return CoroutinesRoom.execute(database, true, new Callable<List<Long>>() {
			@Override
			public List<Long> call() throws Exception {
				database.beginTransaction();
				try {
					// Ignored rows do not fail the transaction. The list holds one entry per input
					// site, with -1 for each ignored one.
					final List<Long> _result = insertAdapter.insertAndReturnIdsList(sites);
					database.setTransactionSuccessful();
					return _result;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object updateAll(final Site[] sites, Continuation<? super Unit> continuation) {
		return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
			@Override
			public Unit call() throws Exception {
				database.beginTransaction();
				try {
					// Runs the update once per site within this transaction, so a failure rolls
					// back every site in the call.
					updateAdapter.handleMultiple(sites);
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
				// The shared statement is acquired before the transaction and given back in
				// finally once it ends.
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
