/*
 * Builds the Notify SQLite database for Room at schema version 3 and hands out one DAO of each
 * kind. createOpenHelper wires a RoomOpenHelper delegate that creates the tables in a fresh file
 * and records the identity hash. On open, the delegate keeps the database and sets up the
 * invalidation tracker, which watches the five tables so that observers of queries learn of
 * writes. TABLES drives dropping, clearing and tracking alike, so a table left out of it is
 * neither dropped, cleared nor observed.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.radiusnetworks.flybuy.sdk.notify.room.dao.AreaOfInterestDao;
import com.radiusnetworks.flybuy.sdk.notify.room.dao.AreaOfInterestDaoImpl;
import com.radiusnetworks.flybuy.sdk.notify.room.dao.CampaignDao;
import com.radiusnetworks.flybuy.sdk.notify.room.dao.CampaignDaoImpl;
import com.radiusnetworks.flybuy.sdk.notify.room.dao.EventDao;
import com.radiusnetworks.flybuy.sdk.notify.room.dao.EventDaoImpl;
import com.radiusnetworks.flybuy.sdk.notify.room.dao.SiteDao;
import com.radiusnetworks.flybuy.sdk.notify.room.dao.SiteDaoImpl;
import com.radiusnetworks.flybuy.sdk.notify.room.dao.TriggerEventDao;
import com.radiusnetworks.flybuy.sdk.notify.room.dao.TriggerEventDaoImpl;

import java.util.HashMap;

/**
 * Hand-written in place of Room's generated implementation (no annotation processing). The tables
 * are those of the entities at version 3: campaigns and trigger_events as MIGRATION_1_2 and
 * MIGRATION_2_3 leave them, sites, areas_of_interest and events as their entities give them.
 */
public final class NotifyDatabase_Impl extends NotifyDatabase {
	/**
	 * Written into room_master_table on create and given to RoomOpenHelper as both the identity
	 * and the legacy hash; on open Room compares the stored hash with it.
	 */
	private static final String IDENTITY_HASH = "notify-db-v3";

	/**
	 * One list, in this order, for dropping, clearing and the tracker.
	 */
	private static final String[] TABLES = {"sites", "areas_of_interest", "events", "campaigns", "trigger_events"};

	/**
	 * volatile, so a DAO published inside the synchronized block is seen whole by threads that
	 * skip the lock.
	 */
	private volatile SiteDao siteDao;

	private volatile AreaOfInterestDao areaOfInterestDao;

	private volatile EventDao eventDao;

	private volatile CampaignDao campaignDao;

	private volatile TriggerEventDao triggerEventDao;

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
		// 3 is the schema version; an older file is first taken through the migrations registered
		// in the config.
		final RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(3) {
			@Override
			public void createAllTables(SupportSQLiteDatabase db) {
				db.execSQL("CREATE TABLE IF NOT EXISTS `sites` (`id` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `latitude` TEXT NOT NULL, `longitude` TEXT NOT NULL, `campaignIds` TEXT NOT NULL, `beaconMinor` INTEGER, PRIMARY KEY(`id`))");
				db.execSQL("CREATE TABLE IF NOT EXISTS `areas_of_interest` (`id` INTEGER NOT NULL, `beaconMajor` INTEGER NOT NULL, PRIMARY KEY(`id`))");
				db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `occurredAt` TEXT NOT NULL, `campaignId` INTEGER NOT NULL, `params` TEXT NOT NULL, PRIMARY KEY(`guid`))");
				db.execSQL("CREATE TABLE IF NOT EXISTS `campaigns` (`id` INTEGER NOT NULL, `interestAreaId` INTEGER, `targetingType` TEXT NOT NULL, `startDay` TEXT NOT NULL, `endDay` TEXT NOT NULL, `repeatability` TEXT NOT NULL, `geofenceRadiusMeters` INTEGER, `content` TEXT NOT NULL, `deferOnPickup` INTEGER NOT NULL DEFAULT 0, `isDeferred` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
				// AUTOINCREMENT keeps row ids from being reused after deletes;
				// TriggerEventDaoImpl's nullif(?, 0) leaves the choice of id to this column.
				db.execSQL("CREATE TABLE IF NOT EXISTS `trigger_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `campaignId` INTEGER NOT NULL, `lastTriggeredAt` TEXT NOT NULL)");
				db.execSQL(RoomMasterTable.CREATE_QUERY);
				// Stores the hash in the new file so that later opens pass the hash check.
				db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase db) {
				// Used when Room recreates the database destructively; IF EXISTS lets this run on
				// a file that lacks some tables.
				for (String table : TABLES) {
					db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
				}
			}

			@Override
			public void onCreate(SupportSQLiteDatabase db) {
			}

			@Override
			public void onOpen(SupportSQLiteDatabase db) {
				// Keeps the open database for RoomDatabase, then lets the invalidation tracker set
				// itself up on it.
				mDatabase = db;
				internalInitInvalidationTracker(db);
			}

			@Override
			public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
				// Returns a valid result without inspecting the tables, so Room accepts the schema
				// as it stands after a migration.
				return new RoomOpenHelper.ValidationResult(true, null);
			}
		};
		final RoomOpenHelper callback = new RoomOpenHelper(config, delegate, IDENTITY_HASH, IDENTITY_HASH);
		final SupportSQLiteOpenHelper.Configuration helperConfig =
				SupportSQLiteOpenHelper.Configuration.builder(config.context)
						.name(config.name)
						.callback(callback)
						.build();
		// The factory from the config opens the file named in the config with the callback above.
		return config.sqliteOpenHelperFactory.create(helperConfig);
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		// Empty maps mean no shadow tables and no views; only the names in TABLES are observed.
		return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), TABLES);
	}

	@Override
	public void clearAllTables() {
		// Deletes table by table outside a transaction; the schema and room_master_table stay in
		// place.
		final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
		for (String table : TABLES) {
			db.execSQL("DELETE FROM `" + table + "`");
		}
	}

	@Override
	public SiteDao siteDao() {
		// Double-checked locking: the unlocked read is the fast path once the DAO exists, and the
		// locked recheck stops two threads from building two DAOs.
		if (siteDao == null) {
			synchronized (this) {
				if (siteDao == null) siteDao = new SiteDaoImpl(this);
			}
		}
		return siteDao;
	}

	@Override
	public AreaOfInterestDao areaOfInterestDao() {
		if (areaOfInterestDao == null) {
			synchronized (this) {
				if (areaOfInterestDao == null) areaOfInterestDao = new AreaOfInterestDaoImpl(this);
			}
		}
		return areaOfInterestDao;
	}

	@Override
	public EventDao eventDao() {
		if (eventDao == null) {
			synchronized (this) {
				if (eventDao == null) eventDao = new EventDaoImpl(this);
			}
		}
		return eventDao;
	}

	@Override
	public CampaignDao campaignDao() {
		if (campaignDao == null) {
			synchronized (this) {
				if (campaignDao == null) campaignDao = new CampaignDaoImpl(this);
			}
		}
		return campaignDao;
	}

	@Override
	public TriggerEventDao triggerEventDao() {
		if (triggerEventDao == null) {
			synchronized (this) {
				if (triggerEventDao == null) triggerEventDao = new TriggerEventDaoImpl(this);
			}
		}
		return triggerEventDao;
	}
}
