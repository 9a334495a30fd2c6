/*
 * Implements EventDao on a RoomDatabase. insert and deleteByGuid run write statements inside a
 * transaction, and getAll reads every row into Event objects. Each method wraps its work in a
 * Callable, which CoroutinesRoom.execute runs before it resumes the continuation with the result.
 * The insert adapter and the delete statement are built once in the constructor and reused by
 * later calls.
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
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access to the events table. The name, time and params columns go through
 * NotifyTypeConverters.
 */
final public class EventDaoImpl implements EventDao {
	private final RoomDatabase database;

	/**
	 * Binds an Event's five fields into the INSERT statement and is reused by every insert call.
	 */
	private final EntityInsertionAdapter<Event> insertAdapter;

	/**
	 * Compiles the DELETE once and hands it out through acquire and release, so repeated deletes
	 * reuse one statement.
	 */
	private final SharedSQLiteStatement deleteByGuidStatement;

	private final NotifyTypeConverters converters = new NotifyTypeConverters();

	public EventDaoImpl(RoomDatabase database) {
		this.database = database;
		this.insertAdapter = new EntityInsertionAdapter<Event>(database) {
			@Override
			public String createQuery() {
				// With OR ABORT, a constraint conflict undoes this statement and throws, and
				// insert then ends its transaction without marking it successful.
				return "INSERT OR ABORT INTO `events` (`guid`,`name`,`occurredAt`,`campaignId`,`params`) VALUES (?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, Event entity) {
				// Bind indexes 1 to 5 follow the column list in createQuery, so changing one order
				// means changing the other.
				statement.bindString(1, entity.getGuid());
				statement.bindString(2, converters.eventTypeToString(entity.getName()));
				final String _tmp = converters.offsetDateTimeToString(entity.getOccurredAt());
				// occurredAt is the only column bound as SQL NULL here; the other columns are
				// always bound as text or a number.
				if (_tmp == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, _tmp);
				}
				statement.bindLong(4, entity.getCampaignId());
				// mapToJson always returns text, so a null params map is stored as the JSON text
				// null, which jsonToMap reads back as null.
				statement.bindString(5, converters.mapToJson(entity.getParams()));
			}
		};
		this.deleteByGuidStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM events WHERE guid = ?";
			}
		};
	}

	@Override
	public Object insert(final Event event, Continuation<? super Unit> continuation) {
		// The true flag marks the block as transactional, so Room runs it on its transaction
		// executor.
		return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
			@Override
			public Unit call() throws Exception {
				database.beginTransaction();
				// If the insert throws, setTransactionSuccessful is skipped and endTransaction in
				// finally rolls the write back.
				try {
					insertAdapter.insert(event);
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object getAll(Continuation<? super List<Event>> continuation) {
		// The query has no bind arguments, so the count is 0, and it is released in the finally
		// block below.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM events", 0);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		// false marks this as a read outside a transaction, and the signal lets a cancelled
		// coroutine cancel the query.
		return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<Event>>() {
			@Override
			public List<Event> call() throws Exception {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					// Indexes are looked up by column name once per query, so a missing column
					// throws before any row is read.
					final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
					final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
					final int _cursorIndexOfOccurredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAt");
					final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignId");
					final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
					final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						// Each row goes through the converters. A name that matches no
						// NotificationEventType makes stringToEventType throw and fails the whole
						// read, while params JSON that cannot be parsed becomes a null map.
						_result.add(new Event(
							_cursor.getString(_cursorIndexOfGuid),
							converters.stringToEventType(_cursor.getString(_cursorIndexOfName)),
							converters.stringToOffsetDateTime(_cursor.getString(_cursorIndexOfOccurredAt)),
							_cursor.getInt(_cursorIndexOfCampaignId),
							converters.jsonToMap(_cursor.getString(_cursorIndexOfParams))));
					}
					return _result;
				} finally {
					// Runs even when a row fails to convert, so the cursor is closed and the
					// pooled query is returned.
					_cursor.close();
					_statement.release();
				}
			}
		}, continuation);
	}

	@Override
	public Object deleteByGuid(final String guid, Continuation<? super Unit> continuation) {
		return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
			@Override
			public Unit call() throws Exception {
				// The statement is acquired before the transaction and given back in finally after
				// it ends, so the next caller can reuse it.
				final SupportSQLiteStatement _stmt = deleteByGuidStatement.acquire();
				_stmt.bindString(1, guid);
				database.beginTransaction();
				try {
					// A guid that matches no row deletes nothing and still returns normally.
					_stmt.executeUpdateDelete();
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
					deleteByGuidStatement.release(_stmt);
				}
			}
		}, continuation);
	}
}
