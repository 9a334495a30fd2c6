/*
 * Supplies the concrete CoreDatabase that Room's builder instantiates. It builds the SQLite open
 * helper, which creates both tables and the identity row on first open. It registers both tables
 * with the invalidation tracker and hands out one lazily created DAO of each kind. onOpen wires up
 * the tracker so that the LiveData queries in BeaconRegionDao refresh after writes.
 */
package com.radiusnetworks.flybuy.sdk.data.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.radiusnetworks.flybuy.sdk.data.room.dao.BeaconRegionDao;
import com.radiusnetworks.flybuy.sdk.data.room.dao.BeaconRegionDao_Impl;
import com.radiusnetworks.flybuy.sdk.data.room.dao.OrderDao;
import com.radiusnetworks.flybuy.sdk.data.room.dao.OrderDao_Impl;

import java.util.HashMap;

/**
 * Hand-written in place of what room-compiler would generate (no annotation processing). The
 * tables have the columns that OrderDao_Impl writes and BeaconRegionDao_Impl reads: an order's
 * pickup window, site (with its geofence) and customer are flattened into prefixed columns.
 */
public final class CoreDatabase_Impl extends CoreDatabase {
  private static final String IDENTITY_HASH = "flybuy-core-v1";

  /**
   * volatile, so a DAO built by one thread is seen fully built by other threads on the unlocked
   * fast path of orderDao().
   */
  private volatile OrderDao _orderDao;

  private volatile BeaconRegionDao _beaconRegionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Column names and order must match OrderDao_Impl's INSERT. Booleans are INTEGER NOT NULL,
        // instants are TEXT, and the site's latitude and longitude are TEXT while its geofence
        // coordinates are REAL. The flattened columns are nullable except site_id,
        // site_wrongSiteArrivalRadius and site_prearrivalSeconds.
        db.execSQL("CREATE TABLE IF NOT EXISTS `orders` (`id` INTEGER NOT NULL, `type` TEXT, `createdAt` TEXT, `arrivedAt` TEXT, `updatedAt` TEXT, `redeemedAt` TEXT, `customerState` TEXT, `state` TEXT, `etaAt` TEXT, `displayName` TEXT, `displayDetail` TEXT, `partnerIdentifier` TEXT, `partnerIdentifierForCustomer` TEXT, `partnerIdentifierForCrew` TEXT, `redemptionCode` TEXT, `customerId` TEXT, `pickupType` TEXT, `customerRatingValue` INTEGER, `customerRatingComments` TEXT, `pushToken` TEXT, `alwaysShowVehicleInfoFields` INTEGER NOT NULL, `customerNameEditingEnabled` INTEGER NOT NULL, `pickupTypeSelectionEnabled` INTEGER NOT NULL, `requireVehicleInfoIfVisible` INTEGER NOT NULL, `curbsideLocalizedString` TEXT, `pickupLocalizedString` TEXT, `locationTrackingEnabled` INTEGER NOT NULL, `projectAccentColor` TEXT, `projectAccentTextColor` TEXT, `spotIdentifier` TEXT, `spotIdentifierEntryEnabled` INTEGER NOT NULL, `spotIdentifierInputType` TEXT, `wrongSiteDetectionEnabled` INTEGER NOT NULL, `distanceFilteringDisabled` INTEGER NOT NULL, `wrongSiteSearchRadius` REAL NOT NULL, `pickup_window_start` TEXT, `pickup_window_end` TEXT, `site_id` INTEGER NOT NULL, `site_name` TEXT, `site_phone` TEXT, `site_streetAddress` TEXT, `site_fullAddress` TEXT, `site_locality` TEXT, `site_region` TEXT, `site_country` TEXT, `site_postalCode` TEXT, `site_latitude` TEXT, `site_longitude` TEXT, `site_coverPhotoUrl` TEXT, `site_iconUrl` TEXT, `site_instructions` TEXT, `site_description` TEXT, `site_partnerIdentifier` TEXT, `site_wrongSiteArrivalRadius` REAL NOT NULL, `site_operationalStatus` TEXT, `site_prearrivalSeconds` INTEGER NOT NULL, `site_geofence_latitude` REAL, `site_geofence_longitude` REAL, `site_geofence_radius` REAL, `customer_name` TEXT, `customer_phone` TEXT, `customer_carType` TEXT, `customer_carColor` TEXT, `customer_licensePlate` TEXT, PRIMARY KEY(`id`))");
        // There is no foreign key to orders: order_id is a plain column, so deleting orders leaves
        // their regions in place unless those are deleted too.
        db.execSQL("CREATE TABLE IF NOT EXISTS `beacon_regions` (`uuid` TEXT NOT NULL, `major` INTEGER, `minor` INTEGER, `order_id` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // Serves the per-order lookups by order_id in BeaconRegionDao.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_beacon_regions_order_id` ON `beacon_regions` (`order_id`)");
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Records the identity hash that RoomOpenHelper compares on every later open.
        db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `orders`");
        db.execSQL("DROP TABLE IF EXISTS `beacon_regions`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {}

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stores the opened database in RoomDatabase's field and sets up change tracking on it;
        // without this, LiveData queries would not see writes.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Accepts the existing schema without comparing columns, so a table that differs from
        // createAllTables is not reported when the database opens.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    };
    // The same hash is passed as both identity and legacy hash, so only that one stored value is
    // accepted.
    RoomOpenHelper callback = new RoomOpenHelper(config, delegate, IDENTITY_HASH, IDENTITY_HASH);
    SupportSQLiteOpenHelper.Configuration helperConfig =
        SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(callback)
            .build();
    return config.sqliteOpenHelperFactory.create(helperConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The two empty maps mean there are no shadow tables and no views. Only orders and
    // beacon_regions are watched, so an observed query on any other table would not refresh.
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "orders", "beacon_regions");
  }

  @Override
  public void clearAllTables() {
    // Empties both tables as two separate statements, keeping the schema and the identity row;
    // with no foreign keys between the tables, the order of the deletes does not matter.
    getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `orders`");
    getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `beacon_regions`");
  }

  @Override
  public OrderDao orderDao() {
    // Returns without locking once the DAO exists; the synchronized re-check below makes racing
    // first callers share one instance.
    if (_orderDao != null) {
      return _orderDao;
    }
    synchronized (this) {
      if (_orderDao == null) {
        _orderDao = new OrderDao_Impl(this);
      }
      return _orderDao;
    }
  }

  @Override
  public BeaconRegionDao beaconRegionDao() {
    // The same double-checked creation as orderDao(), with its own field.
    if (_beaconRegionDao != null) {
      return _beaconRegionDao;
    }
    synchronized (this) {
      if (_beaconRegionDao == null) {
        _beaconRegionDao = new BeaconRegionDao_Impl(this);
      }
      return _beaconRegionDao;
    }
  }
}
