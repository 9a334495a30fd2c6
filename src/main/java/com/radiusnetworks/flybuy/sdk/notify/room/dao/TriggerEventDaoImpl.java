/*
 * Stores and reads the per-campaign trigger times for Notify through Room, and each DAO call
 * returns a suspend result by way of CoroutinesRoom.execute. Inserts go through an insertion
 * adapter. Fixed updates and deletes go through shared statements that each call acquires and
 * releases. Deletes by a list of ids use a statement built to the list's size. Every write runs in
 * its own transaction and commits only after its statement succeeds, so a thrown exception rolls
 * it back. Instants pass through the same NotifyTypeConverters in both directions, which keeps
 * stored text and read values in step.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.radiusnetworks.flybuy.sdk.notify.room.NotifyTypeConverters;
import com.radiusnetworks.flybuy.sdk.notify.room.domain.TriggerEvent;

import org.threeten.bp.Instant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access to the trigger_events table. Times are stored as ISO-8601 text, so they sort in
 * time order. upsertLastTriggered is the interface's own method.
 */
final public class TriggerEventDaoImpl implements TriggerEventDao {
	private final RoomDatabase database;

	/**
	 * Binds id, campaignId and the converted time in the column order of its INSERT; with INSERT
	 * OR ABORT a constraint failure throws instead of replacing a row.
	 */
	private final EntityInsertionAdapter<TriggerEvent> insertAdapter;

	/**
	 * Shared statements are compiled once and reused; each use must acquire one and later release
	 * it, which execute does.
	 */
	private final SharedSQLiteStatement updateLastTriggeredStatement;

	private final SharedSQLiteStatement deleteForCampaignStatement;

	private final SharedSQLiteStatement deleteAllStatement;

	/**
	 * One converter instance serves the adapter, the update and every read.
	 */
	private final NotifyTypeConverters converters = new NotifyTypeConverters();

	/**
	 * Only builds the adapter and statement holders; their SQL is compiled when each is first
	 * acquired.
	 */
	public TriggerEventDaoImpl(RoomDatabase database) {
		this.database = database;
		this.insertAdapter = new EntityInsertionAdapter<TriggerEvent>(database) {
			@Override
			public String createQuery() {
				// An id of 0 becomes NULL, so SQLite assigns the next row id.
				return "INSERT OR ABORT INTO `trigger_events` (`id`,`campaignId`,`lastTriggeredAt`) VALUES (nullif(?, 0),?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, TriggerEvent entity) {
				statement.bindLong(1, entity.getId());
				statement.bindLong(2, entity.getCampaignId());
				statement.bindString(3, converters.instantToString(entity.getLastTriggeredAt()));
			}
		};
		this.updateLastTriggeredStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "UPDATE trigger_events SET lastTriggeredAt = ? WHERE campaignId = ?";
			}
		};
		this.deleteForCampaignStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM trigger_events WHERE campaignId = ?";
			}
		};
		this.deleteAllStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM trigger_events";
			}
		};
	}

	@Override
	public Object getTriggerEventsForCampaign(final int campaignId, Continuation<? super List<TriggerEvent>> continuation) {
		// Newest first with LIMIT 1, so the list holds at most the campaign's latest event and is
		// empty when it has none.
		final String _sql = "SELECT * FROM trigger_events WHERE campaignId = ? ORDER BY lastTriggeredAt DESC LIMIT 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		_statement.bindLong(1, campaignId);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		// Reads pass false for inTransaction; the cancellation signal lets a cancelled coroutine
		// stop the query.
		return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<TriggerEvent>>() {
			@Override
			public List<TriggerEvent> call() throws Exception {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignId");
					final int _cursorIndexOfLastTriggeredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTriggeredAt");
					final List<TriggerEvent> _result = new ArrayList<TriggerEvent>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						_result.add(new TriggerEvent(
							_cursor.getInt(_cursorIndexOfId),
							_cursor.getInt(_cursorIndexOfCampaignId),
							converters.stringToInstant(_cursor.getString(_cursorIndexOfLastTriggeredAt))));
					}
					return _result;
				} finally {
					// Runs on success and when a column lookup throws, so the cursor is closed and
					// the pooled query returned either way.
					_cursor.close();
					_statement.release();
				}
			}
		}, continuation);
	}

	@Override
	public Object insertTriggerEvent(final TriggerEvent triggerEvent, Continuation<? super Long> continuation) {
		return CoroutinesRoom.execute(database, true, new Callable<Long>() {
			@Override
			public Long call() throws Exception {
				database.beginTransaction();
				try {
					// Returns the row id; for an entity with id 0 that is the id SQLite assigned,
					// e.g. 5 when the highest id ever used was 4.
					final Long _result = insertAdapter.insertAndReturnId(triggerEvent);
					// Without this mark endTransaction rolls back, so a failed insert leaves the
					// table unchanged.
					database.setTransactionSuccessful();
					return _result;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object updateLastTriggered(final int campaignId, final Instant lastTriggeredAt, Continuation<? super Unit> continuation) {
		// The text binds to lastTriggeredAt at index 1 and the campaign id at index 2; every row
		// of that campaign gets the new time, and nothing changes if it has no rows.
		return execute(updateLastTriggeredStatement, converters.instantToString(lastTriggeredAt), campaignId, continuation);
	}

	@Override
	public Object deleteTriggerEventsByIds(final List<Integer> ids, Continuation<? super Unit> continuation) {
		// An empty list builds "IN ()", which SQLite accepts and which matches no row, so nothing
		// is deleted.
		return deleteIn("DELETE FROM trigger_events WHERE id IN (", ids, continuation);
	}

	@Override
	public Object deleteTriggerEventsNotForCampaigns(final List<Integer> campaignIds, Continuation<? super Unit> continuation) {
		// An empty list builds "NOT IN ()", which holds for every row, so all trigger events are
		// deleted.
		return deleteIn("DELETE FROM trigger_events WHERE campaignId NOT IN (", campaignIds, continuation);
	}

	private Object deleteIn(final String sqlStart, final List<Integer> ids, Continuation<? super Unit> continuation) {
		return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
			@Override
			public Unit call() throws Exception {
				// For ids [4, 7, 9] this yields the prefix plus "?,?,?)", and 4, 7 and 9 bind to
				// indexes 1 to 3.
				final StringBuilder _sql = new StringBuilder(sqlStart);
				for (int i = 0; i < ids.size(); i++) {
					_sql.append(i == 0 ? "?" : ",?");
				}
				_sql.append(")");
				// Compiled per call, because the number of placeholders follows the list size.
				final SupportSQLiteStatement _stmt = database.compileStatement(_sql.toString());
				for (int i = 0; i < ids.size(); i++) {
					_stmt.bindLong(i + 1, ids.get(i));
				}
				database.beginTransaction();
				try {
					_stmt.executeUpdateDelete();
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object deleteTriggerEventsForCampaign(final int campaignId, Continuation<? super Unit> continuation) {
		// The text is null, so the campaign id binds at index 1, the only placeholder.
		return execute(deleteForCampaignStatement, null, campaignId, continuation);
	}

	@Override
	public Object deleteAllTriggerEvents(Continuation<? super Unit> continuation) {
		// Both are null, so nothing is bound and every row is removed.
		return execute(deleteAllStatement, null, null, continuation);
	}

	/**
	 * Runs a shared statement in its own transaction, binding the non-null text and campaign id in
	 * that order.
	 */
	private Object execute(final SharedSQLiteStatement statement, final String text, final Integer campaignId,
			Continuation<? super Unit> continuation) {
		return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
			@Override
			public Unit call() throws Exception {
				final SupportSQLiteStatement _stmt = statement.acquire();
				// The index moves on only after the text is bound, so a call without text binds
				// the campaign id at index 1.
				int _argIndex = 1;
				if (text != null) {
					_stmt.bindString(_argIndex++, text);
				}
				if (campaignId != null) {
					_stmt.bindLong(_argIndex, campaignId);
				}
				database.beginTransaction();
				try {
					_stmt.executeUpdateDelete();
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
					// Gives the shared statement back after the transaction ends, so a later call
					// can acquire it.
					statement.release(_stmt);
				}
			}
		}, continuation);
	}
}
