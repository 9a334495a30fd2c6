/*
 * Persists campaigns in the campaigns table and reads them back through suspending calls.
 * Targeting type, repeatability and content are converted to and from strings by one shared
 * NotifyTypeConverters instance. The constructor prepares reusable statements for insert, full-row
 * update, delete-all and a bulk deferral update, and every write method runs its statement inside
 * an explicit transaction that commits only when nothing throws. Reads build a fresh parameterized
 * query per call and map each row field by field, turning SQL NULL into null and the two flag
 * columns into booleans. The bind methods and the cursor mapping must agree on column names, order
 * and encoding, so they change together.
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

import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType;
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability;
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent;
import com.radiusnetworks.flybuy.sdk.notify.room.NotifyTypeConverters;
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

final public class CampaignDaoImpl implements CampaignDao {
	private final RoomDatabase database;

	/**
	 * Binds ten columns in the order listed in the query. OR IGNORE skips any campaign whose id is
	 * already stored and reports -1 for it in insertAll's result.
	 */
	private final EntityInsertionAdapter<Campaign> insertAdapter;

	private final EntityDeletionOrUpdateAdapter<Campaign> updateAdapter;

	private final SharedSQLiteStatement deleteAllStatement;

	/**
	 * The same instance is used by the bind methods and by the row mapping, so a value written
	 * through a fromX method comes back through the matching toX method.
	 */
	private final NotifyTypeConverters converters = new NotifyTypeConverters();

	/**
	 * The update behind clearAll. Unlike deleteAll, it keeps every row and only sets the
	 * isDeferred flag.
	 */
	private final SharedSQLiteStatement deferAllStatement;

	/**
	 * Returns no classes, because the only converter used is the NotifyTypeConverters field
	 * created along with this object.
	 */
	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}

	public CampaignDaoImpl(RoomDatabase database) {
		this.database = database;
		// Each nullable field is checked before binding, so the statement receives either a value
		// or an explicit NULL in every one of its ten slots.
		this.insertAdapter = new EntityInsertionAdapter<Campaign>(database) {
			@Override
			public String createQuery() {
				return "INSERT OR IGNORE INTO `campaigns` (`id`,`interestAreaId`,`targetingType`,`startDay`,`endDay`,`repeatability`,`geofenceRadiusMeters`,`content`,`deferOnPickup`,`isDeferred`) VALUES (?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, Campaign entity) {
				statement.bindLong(1, entity.getId());
				// Nullable integers get an explicit NULL bind, because bindLong takes a primitive
				// and unboxing a null Integer would throw.
				if (entity.getInterestAreaId() == null) {
					statement.bindNull(2);
				} else {
					statement.bindLong(2, entity.getInterestAreaId());
				}
				final NotifyCampaignTargetingType targetingType = entity.getTargetingType();
				final String _tmp;
				// Whatever string the converter returns is stored. A null result is stored as SQL
				// NULL.
				_tmp = converters.fromTargetingType(targetingType);
				if (_tmp == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, _tmp);
				}
				if (entity.getStartDay() == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, entity.getStartDay());
				}
				if (entity.getEndDay() == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, entity.getEndDay());
				}
				final NotifyRepeatability repeatability = entity.getRepeatability();
				final String _tmp_1;
				_tmp_1 = converters.fromRepeatability(repeatability);
				if (_tmp_1 == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, _tmp_1);
				}
				// geofenceRadiusMeters follows the same null rule as interestAreaId, so a campaign
				// without a radius is stored with NULL rather than 0.
				if (entity.getGeofenceRadiusMeters() == null) {
					statement.bindNull(7);
				} else {
					statement.bindLong(7, entity.getGeofenceRadiusMeters());
				}
				final CampaignContent content = entity.getContent();
				final String _tmp_2;
				_tmp_2 = converters.fromContent(content);
				if (_tmp_2 == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, _tmp_2);
				}
				final int _tmp_3;
				// SQLite has no boolean type, so flags are stored as 1 or 0. The deferral update
				// matches on exactly 1, and the readers treat any nonzero value as true.
				_tmp_3 = entity.getDeferOnPickup() ? 1 : 0;
				statement.bindLong(9, _tmp_3);
				final int _tmp_4;
				_tmp_4 = entity.isDeferred() ? 1 : 0;
				statement.bindLong(10, _tmp_4);
			}
		};
		// The delete adapter is built but never kept.
		new EntityDeletionOrUpdateAdapter<Campaign>(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM `campaigns` WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, Campaign entity) {
				statement.bindLong(1, entity.getId());
			}
		};
		// Uses the same ten bindings as insert, plus the id again as parameter 11. Both bind
		// bodies must stay in step with the column list in their queries.
		this.updateAdapter = new EntityDeletionOrUpdateAdapter<Campaign>(database) {
			@Override
			public String createQuery() {
				return "UPDATE OR ABORT `campaigns` SET `id` = ?,`interestAreaId` = ?,`targetingType` = ?,`startDay` = ?,`endDay` = ?,`repeatability` = ?,`geofenceRadiusMeters` = ?,`content` = ?,`deferOnPickup` = ?,`isDeferred` = ? WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, Campaign entity) {
				statement.bindLong(1, entity.getId());
				if (entity.getInterestAreaId() == null) {
					statement.bindNull(2);
				} else {
					statement.bindLong(2, entity.getInterestAreaId());
				}
				final NotifyCampaignTargetingType targetingType = entity.getTargetingType();
				final String _tmp;
				_tmp = converters.fromTargetingType(targetingType);
				if (_tmp == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, _tmp);
				}
				if (entity.getStartDay() == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, entity.getStartDay());
				}
				if (entity.getEndDay() == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, entity.getEndDay());
				}
				final NotifyRepeatability repeatability = entity.getRepeatability();
				final String _tmp_1;
				_tmp_1 = converters.fromRepeatability(repeatability);
				if (_tmp_1 == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, _tmp_1);
				}
				if (entity.getGeofenceRadiusMeters() == null) {
					statement.bindNull(7);
				} else {
					statement.bindLong(7, entity.getGeofenceRadiusMeters());
				}
				final CampaignContent content = entity.getContent();
				final String _tmp_2;
				_tmp_2 = converters.fromContent(content);
				if (_tmp_2 == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, _tmp_2);
				}
				final int _tmp_3;
				_tmp_3 = entity.getDeferOnPickup() ? 1 : 0;
				statement.bindLong(9, _tmp_3);
				final int _tmp_4;
				_tmp_4 = entity.isDeferred() ? 1 : 0;
				statement.bindLong(10, _tmp_4);
				// Parameter 11 is the WHERE key, so an updated row keeps its id.
				statement.bindLong(11, entity.getId());
			}
		};
		this.deleteAllStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "DELETE FROM campaigns";
				return _query;
			}
		};
		this.deferAllStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				final String _query = "UPDATE campaigns SET isDeferred = 1 WHERE deferOnPickup == 1";
				return _query;
			}
		};
	}

	/**
	 * Runs the interface's default replaceAll body inside one transaction. If it fails part-way,
	 * every step it already took is rolled back.
	 */
	@Override
	public Object replaceAll(final Campaign[] campaigns, Continuation<? super Unit> continuation) {
		return RoomDatabaseKt.withTransaction(database, (innerContinuation) -> {
			return CampaignDao.DefaultImpls.replaceAll(CampaignDaoImpl.this, campaigns, innerContinuation);
		}, continuation);
	}

	@Override
	public Object findById(final int campaignId, Continuation<? super Campaign> continuation) {
		final String _sql = "SELECT * FROM campaigns WHERE id = ?";
		// The pooled query holds one argument slot. It is released in finally after the cursor
		// closes and must not be touched afterwards.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		_statement.bindLong(1, campaignId);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Campaign>() {
			@Override
			public Campaign call() throws Exception {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					// Column positions are looked up by name, and the lookup throws if a column is
					// missing. Renaming a column breaks reads until these names match the table.
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfInterestAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "interestAreaId");
					final int _cursorIndexOfTargetingType = CursorUtil.getColumnIndexOrThrow(_cursor, "targetingType");
					final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "startDay");
					final int _cursorIndexOfEndDay = CursorUtil.getColumnIndexOrThrow(_cursor, "endDay");
					final int _cursorIndexOfRepeatability = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatability");
					final int _cursorIndexOfGeofenceRadiusMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceRadiusMeters");
					final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
					final int _cursorIndexOfDeferOnPickup = CursorUtil.getColumnIndexOrThrow(_cursor, "deferOnPickup");
					final int _cursorIndexOfIsDeferred = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeferred");
					final Campaign _result;
					// Only the first row is read. When no campaign has the given id the method
					// returns null.
					if (_cursor.moveToFirst()) {
						final int _tmpId;
						_tmpId = _cursor.getInt(_cursorIndexOfId);
						final Integer _tmpInterestAreaId;
						// Each nullable column is checked with isNull first, because getInt cannot
						// represent NULL and would turn a missing area id into a number.
						if (_cursor.isNull(_cursorIndexOfInterestAreaId)) {
							_tmpInterestAreaId = null;
						} else {
							_tmpInterestAreaId = _cursor.getInt(_cursorIndexOfInterestAreaId);
						}
						final String _tmp;
						if (_cursor.isNull(_cursorIndexOfTargetingType)) {
							_tmp = null;
						} else {
							_tmp = _cursor.getString(_cursorIndexOfTargetingType);
						}
						final NotifyCampaignTargetingType _tmpTargetingType;
						// The string, possibly null, is passed to the converter unchanged.
						_tmpTargetingType = converters.toTargetingType(_tmp);
						final String _tmpStartDay;
						if (_cursor.isNull(_cursorIndexOfStartDay)) {
							_tmpStartDay = null;
						} else {
							_tmpStartDay = _cursor.getString(_cursorIndexOfStartDay);
						}
						final String _tmpEndDay;
						if (_cursor.isNull(_cursorIndexOfEndDay)) {
							_tmpEndDay = null;
						} else {
							_tmpEndDay = _cursor.getString(_cursorIndexOfEndDay);
						}
						final String _tmp_1;
						if (_cursor.isNull(_cursorIndexOfRepeatability)) {
							_tmp_1 = null;
						} else {
							_tmp_1 = _cursor.getString(_cursorIndexOfRepeatability);
						}
						final NotifyRepeatability _tmpRepeatability;
						_tmpRepeatability = converters.toRepeatability(_tmp_1);
						final Integer _tmpGeofenceRadiusMeters;
						if (_cursor.isNull(_cursorIndexOfGeofenceRadiusMeters)) {
							_tmpGeofenceRadiusMeters = null;
						} else {
							_tmpGeofenceRadiusMeters = _cursor.getInt(_cursorIndexOfGeofenceRadiusMeters);
						}
						final String _tmp_2;
						if (_cursor.isNull(_cursorIndexOfContent)) {
							_tmp_2 = null;
						} else {
							_tmp_2 = _cursor.getString(_cursorIndexOfContent);
						}
						final CampaignContent _tmpContent;
						_tmpContent = converters.toContent(_tmp_2);
						final boolean _tmpDeferOnPickup;
						// Any nonzero value reads as true, so 1 gives true and 0 gives false,
						// matching what bind writes.
						_tmpDeferOnPickup = _cursor.getInt(_cursorIndexOfDeferOnPickup) != 0;
						final boolean _tmpIsDeferred;
						_tmpIsDeferred = _cursor.getInt(_cursorIndexOfIsDeferred) != 0;
						// The arguments follow the Campaign constructor's order, which matches the
						// column order used by insert and update.
						_result = new Campaign(_tmpId, _tmpInterestAreaId, _tmpTargetingType, _tmpStartDay, _tmpEndDay, _tmpRepeatability, _tmpGeofenceRadiusMeters, _tmpContent, _tmpDeferOnPickup, _tmpIsDeferred);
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

	/**
	 * Returns rows in whatever order SQLite yields them, since the query has no ORDER BY.
	 */
	@Override
	public Object getAll(Continuation<? super List<Campaign>> continuation) {
		final String _sql = "SELECT * FROM campaigns";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		// A plain read with no transaction. The cancellation signal lets a cancelled caller stop
		// the scan.
		return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<Campaign>>() {
			@Override
			public List<Campaign> call() throws Exception {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfInterestAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "interestAreaId");
					final int _cursorIndexOfTargetingType = CursorUtil.getColumnIndexOrThrow(_cursor, "targetingType");
					final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "startDay");
					final int _cursorIndexOfEndDay = CursorUtil.getColumnIndexOrThrow(_cursor, "endDay");
					final int _cursorIndexOfRepeatability = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatability");
					final int _cursorIndexOfGeofenceRadiusMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceRadiusMeters");
					final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
					final int _cursorIndexOfDeferOnPickup = CursorUtil.getColumnIndexOrThrow(_cursor, "deferOnPickup");
					final int _cursorIndexOfIsDeferred = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeferred");
					// The list is presized to the row count. An empty table yields an empty list,
					// never null.
					final List<Campaign> _result = new ArrayList<Campaign>(_cursor.getCount());
					// Column indices are resolved once above, so each pass of the loop only reads
					// values and builds one Campaign.
					while (_cursor.moveToNext()) {
						final Campaign _item;
						final int _tmpId;
						_tmpId = _cursor.getInt(_cursorIndexOfId);
						final Integer _tmpInterestAreaId;
						if (_cursor.isNull(_cursorIndexOfInterestAreaId)) {
							_tmpInterestAreaId = null;
						} else {
							_tmpInterestAreaId = _cursor.getInt(_cursorIndexOfInterestAreaId);
						}
						final String _tmp;
						if (_cursor.isNull(_cursorIndexOfTargetingType)) {
							_tmp = null;
						} else {
							_tmp = _cursor.getString(_cursorIndexOfTargetingType);
						}
						final NotifyCampaignTargetingType _tmpTargetingType;
						_tmpTargetingType = converters.toTargetingType(_tmp);
						final String _tmpStartDay;
						if (_cursor.isNull(_cursorIndexOfStartDay)) {
							_tmpStartDay = null;
						} else {
							_tmpStartDay = _cursor.getString(_cursorIndexOfStartDay);
						}
						final String _tmpEndDay;
						if (_cursor.isNull(_cursorIndexOfEndDay)) {
							_tmpEndDay = null;
						} else {
							_tmpEndDay = _cursor.getString(_cursorIndexOfEndDay);
						}
						final String _tmp_1;
						if (_cursor.isNull(_cursorIndexOfRepeatability)) {
							_tmp_1 = null;
						} else {
							_tmp_1 = _cursor.getString(_cursorIndexOfRepeatability);
						}
						final NotifyRepeatability _tmpRepeatability;
						_tmpRepeatability = converters.toRepeatability(_tmp_1);
						final Integer _tmpGeofenceRadiusMeters;
						if (_cursor.isNull(_cursorIndexOfGeofenceRadiusMeters)) {
							_tmpGeofenceRadiusMeters = null;
						} else {
							_tmpGeofenceRadiusMeters = _cursor.getInt(_cursorIndexOfGeofenceRadiusMeters);
						}
						final String _tmp_2;
						if (_cursor.isNull(_cursorIndexOfContent)) {
							_tmp_2 = null;
						} else {
							_tmp_2 = _cursor.getString(_cursorIndexOfContent);
						}
						final CampaignContent _tmpContent;
						_tmpContent = converters.toContent(_tmp_2);
						final boolean _tmpDeferOnPickup;
						_tmpDeferOnPickup = _cursor.getInt(_cursorIndexOfDeferOnPickup) != 0;
						final boolean _tmpIsDeferred;
						_tmpIsDeferred = _cursor.getInt(_cursorIndexOfIsDeferred) != 0;
						// This mapping repeats findById's field for field. A change to one must be
						// mirrored in the other.
						_item = new Campaign(_tmpId, _tmpInterestAreaId, _tmpTargetingType, _tmpStartDay, _tmpEndDay, _tmpRepeatability, _tmpGeofenceRadiusMeters, _tmpContent, _tmpDeferOnPickup, _tmpIsDeferred);
						_result.add(_item);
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
	public Object insertAll(final Campaign[] campaigns, Continuation<? super List<Long>> continuation) {
		// The true flag marks this as a transactional write. The explicit begin and end inside the
		// callable commit the whole batch at once or not at all.
		return CoroutinesRoom.execute(database, true, new Callable<List<Long>>() {
			@Override
			public List<Long> call() throws Exception {
				database.beginTransaction();
				try {
					// The list has one entry per input campaign, in array order. For example,
					// inserting ids 5 and 6 when 5 already exists gives [-1, a row id for 6].
					final List<Long> _result = insertAdapter.insertAndReturnIdsList(campaigns);
					database.setTransactionSuccessful();
					return _result;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object updateAll(final Campaign[] campaigns, Continuation<? super Unit> continuation) {
		return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
			@Override
			public Unit call() throws Exception {
				database.beginTransaction();
				try {
					// Each campaign updates the row with its id. If any update violates a
					// constraint, OR ABORT throws, setTransactionSuccessful is skipped, and all
					// earlier updates in the batch roll back.
					updateAdapter.handleMultiple(campaigns);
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
				// The shared statement is acquired before the transaction and released after it
				// ends, so it goes back for reuse even if the delete throws.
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

	// Marks every campaign that defers on pickup as deferred.
	@Override
	public Object clearAll(Continuation<? super Unit> continuation) {
		// For example, three rows with deferOnPickup 1, 0 and 1 leave the first and third with
		// isDeferred 1, while the middle row keeps its earlier isDeferred value. No row is
		// deleted.
		return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
			@Override
			public Unit call() throws Exception {
				final SupportSQLiteStatement _stmt = deferAllStatement.acquire();
				database.beginTransaction();
				try {
					_stmt.executeUpdateDelete();
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
					// Released only after the transaction ends, so the compiled statement can be
					// reused by the next clearAll call.
					deferAllStatement.release(_stmt);
				}
			}
		}, continuation);
	}
}
