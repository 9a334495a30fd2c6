/*
 * Stores and reads beacon regions in the beacon_regions SQLite table through Room, and joins them
 * to rows of the orders table. Each write (insert-or-replace, delete by id, delete all) runs in
 * its own transaction on the shared RoomDatabase. Reads either return a list at once, or return a
 * LiveData whose query reruns when Room's invalidation tracker reports a change to the tables it
 * watches. Every reader maps rows to BeaconRegion the same way: it converts the uuid text through
 * the shared RoomConverters and sets id after construction. The order join reads all orders,
 * gathers their ids, fetches the matching regions in batches within SQLite's bind limit, and
 * attaches each order's list.
 */
package com.radiusnetworks.flybuy.sdk.data.room.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.radiusnetworks.flybuy.sdk.data.common.InputType;
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo;
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion;
import com.radiusnetworks.flybuy.sdk.data.room.RoomConverters;
import com.radiusnetworks.flybuy.sdk.data.room.domain.BeaconRegion;
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order;
import com.radiusnetworks.flybuy.sdk.data.room.domain.OrderAndBeaconRegions;
import com.radiusnetworks.flybuy.sdk.data.room.domain.PickupWindow;
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.threeten.bp.Instant;

/**
 * Implements BeaconRegionDao against one RoomDatabase. Every statement and query below goes
 * through __db, so all of this class's work shares that database's transactions and invalidation
 * tracker.
 */
@SuppressWarnings("unchecked")
public final class BeaconRegionDao_Impl implements BeaconRegionDao {
  /**
   * Database handle passed in by the caller. It is used for transactions, queries and LiveData
   * creation, and it is handed to every adapter and shared statement built in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Binds a BeaconRegion to the insert statement. Its insert call is made only inside insertAll's
   * transaction.
   */
  private final EntityInsertionAdapter<BeaconRegion> __insertionAdapterOfBeaconRegion;

  /**
   * One converter instance per DAO, used both when binding (UUID to text) and when reading (text
   * to UUID, Instant and InputType), so both directions follow the same rules.
   */
  private final RoomConverters __roomConverters = new RoomConverters();

  /**
   * Deletes one row by primary key. Only the region's id is bound, so the other fields of the
   * passed object play no part in which row is removed.
   */
  private final EntityDeletionOrUpdateAdapter<BeaconRegion> __deletionAdapterOfBeaconRegion;

  /**
   * Reusable delete-everything statement. It must be acquired before use and released afterwards
   * so that the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds the three statement helpers once. Each one compiles its SQL from createQuery only when
   * it is first acquired and then reuses it, so creating the DAO runs no SQL.
   */
  public BeaconRegionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBeaconRegion = new EntityInsertionAdapter<BeaconRegion>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row that clashes on a key or unique constraint replace the
        // stored row instead of failing. The fifth placeholder is wrapped in nullif(?, 0), so an
        // id of 0 is stored as NULL; for an integer primary key, SQLite then picks a new key. Any
        // other id, such as 7, is written as given and replaces an existing row 7.
        return "INSERT OR REPLACE INTO `beacon_regions` (`uuid`,`major`,`minor`,`order_id`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconRegion value) {
        final String _tmp;
        // The uuid goes through the converter, and a null result binds SQL NULL, so the column can
        // hold no UUID.
        _tmp = __roomConverters.uuidToString(value.getUuid());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        // major and minor are boxed and nullable, so a missing value is stored as NULL rather than
        // as 0. An Integer 5 binds as the long 5.
        if (value.getMajor() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getMajor());
        }
        if (value.getMinor() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getMinor());
        }
        // order_id and id are primitive ints and are always bound as numbers. The id bound at
        // index 5 is the value that the nullif in createQuery tests against 0.
        stmt.bindLong(4, value.getOrderId());
        stmt.bindLong(5, value.getId());
      }
    };
    this.__deletionAdapterOfBeaconRegion = new EntityDeletionOrUpdateAdapter<BeaconRegion>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone. Deleting a region whose id is 0, or whose row is no longer stored,
        // affects no rows.
        return "DELETE FROM `beacon_regions` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconRegion value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it empties the whole table, including the regions of every
        // order.
        final String _query = "DELETE FROM beacon_regions";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final BeaconRegion... beaconRegions) {
    // This method blocks on the database, so it refuses to run from inside a suspending coroutine
    // transaction.
    __db.assertNotSuspendingTransaction();
    // All regions in the varargs are inserted in one transaction. If any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back every row of this call, so
    // a partial batch is never kept. An empty array still opens and commits an empty transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBeaconRegion.insert(beaconRegions);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction is closed on both success and failure; a
      // transaction left open would hold the database for other writers.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final BeaconRegion beaconRegion) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and runs the delete. As in insertAll, the delete commits only if it
      // returns without throwing.
      __deletionAdapterOfBeaconRegion.handle(beaconRegion);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released in finally after it
    // closes, so it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of removed rows, and that count is discarded here.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<BeaconRegion>> getAll() {
    // The statement is built once, with no arguments, and reused on every rerun of the Callable
    // below. createLiveData watches only beacon_regions and runs the query outside a transaction
    // (false). The LiveData reruns call whenever that table is invalidated while it has active
    // observers, and it delivers a fresh list each time.
    final String _sql = "SELECT * FROM beacon_regions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"beacon_regions"}, false, new Callable<List<BeaconRegion>>() {
      @Override
      public List<BeaconRegion> call() throws Exception {
        // A new cursor is opened on each run and closed in finally, while the statement outlives
        // the runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name, not position, so the column order of SELECT *
          // does not matter. A missing column throws instead of reading the wrong field.
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
          final int _cursorIndexOfMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "minor");
          final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // getCount sizes the list up front. An empty table yields an empty list, not null.
          final List<BeaconRegion> _result = new ArrayList<BeaconRegion>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BeaconRegion _item;
            final UUID _tmpUuid;
            final String _tmp;
            // A NULL uuid column is passed to the converter as null, and whatever fromString
            // returns for it becomes the region's uuid.
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfUuid);
            }
            _tmpUuid = __roomConverters.fromString(_tmp);
            final Integer _tmpMajor;
            // isNull is checked first because getInt cannot express a missing value. NULL majors
            // and minors therefore come back as null Integers, matching how insertAll bound them.
            if (_cursor.isNull(_cursorIndexOfMajor)) {
              _tmpMajor = null;
            } else {
              _tmpMajor = _cursor.getInt(_cursorIndexOfMajor);
            }
            final Integer _tmpMinor;
            if (_cursor.isNull(_cursorIndexOfMinor)) {
              _tmpMinor = null;
            } else {
              _tmpMinor = _cursor.getInt(_cursorIndexOfMinor);
            }
            final int _tmpOrderId;
            _tmpOrderId = _cursor.getInt(_cursorIndexOfOrderId);
            // The constructor takes the four data columns but not id, so id is set afterwards from
            // its own column. Because delete binds only this id, a region read here can be passed
            // straight back to delete.
            _item = new BeaconRegion(_tmpUuid,_tmpMajor,_tmpMinor,_tmpOrderId);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The shared statement is released only when the garbage collector finalizes the Callable,
      // because every LiveData rerun still needs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<BeaconRegion> findBeaconRegionsForOrder(final int orderId) {
    // Binds the order id as the only argument. An order with no regions gives an empty list.
    final String _sql = "SELECT * FROM beacon_regions WHERE order_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    // Runs the query on the calling thread and returns a plain list. Unlike the LiveData readers,
    // it gives a one-time snapshot and is not told about later changes.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
      final int _cursorIndexOfMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "minor");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<BeaconRegion> _result = new ArrayList<BeaconRegion>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BeaconRegion _item;
        final UUID _tmpUuid;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfUuid);
        }
        _tmpUuid = __roomConverters.fromString(_tmp);
        final Integer _tmpMajor;
        if (_cursor.isNull(_cursorIndexOfMajor)) {
          _tmpMajor = null;
        } else {
          _tmpMajor = _cursor.getInt(_cursorIndexOfMajor);
        }
        final Integer _tmpMinor;
        if (_cursor.isNull(_cursorIndexOfMinor)) {
          _tmpMinor = null;
        } else {
          _tmpMinor = _cursor.getInt(_cursorIndexOfMinor);
        }
        final int _tmpOrderId;
        _tmpOrderId = _cursor.getInt(_cursorIndexOfOrderId);
        _item = new BeaconRegion(_tmpUuid,_tmpMajor,_tmpMinor,_tmpOrderId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Here the statement serves a single query, so it is released together with the cursor in
      // finally rather than in finalize.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<BeaconRegion>> getBeaconRegionsForOrder(final int orderId) {
    // Runs the same query as findBeaconRegionsForOrder, but the id is bound once when the LiveData
    // is created. Every rerun uses that same order id, so a different order needs a new call. Any
    // change anywhere in beacon_regions reruns the query, including changes to other orders'
    // regions.
    final String _sql = "SELECT * FROM beacon_regions WHERE order_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    return __db.getInvalidationTracker().createLiveData(new String[]{"beacon_regions"}, false, new Callable<List<BeaconRegion>>() {
      @Override
      public List<BeaconRegion> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
          final int _cursorIndexOfMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "minor");
          final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<BeaconRegion> _result = new ArrayList<BeaconRegion>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BeaconRegion _item;
            final UUID _tmpUuid;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfUuid);
            }
            _tmpUuid = __roomConverters.fromString(_tmp);
            final Integer _tmpMajor;
            if (_cursor.isNull(_cursorIndexOfMajor)) {
              _tmpMajor = null;
            } else {
              _tmpMajor = _cursor.getInt(_cursorIndexOfMajor);
            }
            final Integer _tmpMinor;
            if (_cursor.isNull(_cursorIndexOfMinor)) {
              _tmpMinor = null;
            } else {
              _tmpMinor = _cursor.getInt(_cursorIndexOfMinor);
            }
            final int _tmpOrderId;
            _tmpOrderId = _cursor.getInt(_cursorIndexOfOrderId);
            _item = new BeaconRegion(_tmpUuid,_tmpMajor,_tmpMinor,_tmpOrderId);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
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

  @Override
  public LiveData<List<OrderAndBeaconRegions>> getOrderAndBeaconRegions() {
    // Observes both orders and beacon_regions because the result mixes rows from both tables, so a
    // change to either one reruns call. The true flag makes the tracker run call on the database's
    // transaction executor, which matches the transaction that call opens.
    final String _sql = "SELECT * FROM orders";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"beacon_regions","orders"}, true, new Callable<List<OrderAndBeaconRegions>>() {
      @Override
      public List<OrderAndBeaconRegions> call() throws Exception {
        // The orders query and the batched region queries run in one transaction. This way a write
        // between them cannot pair an order with regions from a different moment.
        __db.beginTransaction();
        try {
          // maybeCopy is true here because the cursor is walked twice: once to collect keys and
          // once to build items. DBUtil may copy a large result into memory so that the rewind
          // works.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // All order columns come from the single orders row. This includes the prefixed
            // columns of the nested pickup window (pickup_window_), the site (site_, plus
            // site_geofence_ for its region) and the customer (customer_).
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            final int _cursorIndexOfArrivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "arrivedAt");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
            final int _cursorIndexOfRedeemedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "redeemedAt");
            final int _cursorIndexOfCustomerState = CursorUtil.getColumnIndexOrThrow(_cursor, "customerState");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfEtaAt = CursorUtil.getColumnIndexOrThrow(_cursor, "etaAt");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfDisplayDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "displayDetail");
            final int _cursorIndexOfPartnerIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerIdentifier");
            final int _cursorIndexOfPartnerIdentifierForCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerIdentifierForCustomer");
            final int _cursorIndexOfPartnerIdentifierForCrew = CursorUtil.getColumnIndexOrThrow(_cursor, "partnerIdentifierForCrew");
            final int _cursorIndexOfRedemptionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "redemptionCode");
            final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
            final int _cursorIndexOfPickupType = CursorUtil.getColumnIndexOrThrow(_cursor, "pickupType");
            final int _cursorIndexOfCustomerRatingValue = CursorUtil.getColumnIndexOrThrow(_cursor, "customerRatingValue");
            final int _cursorIndexOfCustomerRatingComments = CursorUtil.getColumnIndexOrThrow(_cursor, "customerRatingComments");
            final int _cursorIndexOfPushToken = CursorUtil.getColumnIndexOrThrow(_cursor, "pushToken");
            final int _cursorIndexOfAlwaysShowVehicleInfoFields = CursorUtil.getColumnIndexOrThrow(_cursor, "alwaysShowVehicleInfoFields");
            final int _cursorIndexOfCustomerNameEditingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "customerNameEditingEnabled");
            final int _cursorIndexOfPickupTypeSelectionEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "pickupTypeSelectionEnabled");
            final int _cursorIndexOfRequireVehicleInfoIfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "requireVehicleInfoIfVisible");
            final int _cursorIndexOfCurbsideLocalizedString = CursorUtil.getColumnIndexOrThrow(_cursor, "curbsideLocalizedString");
            final int _cursorIndexOfPickupLocalizedString = CursorUtil.getColumnIndexOrThrow(_cursor, "pickupLocalizedString");
            final int _cursorIndexOfLocationTrackingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "locationTrackingEnabled");
            final int _cursorIndexOfProjectAccentColor = CursorUtil.getColumnIndexOrThrow(_cursor, "projectAccentColor");
            final int _cursorIndexOfProjectAccentTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "projectAccentTextColor");
            final int _cursorIndexOfSpotIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "spotIdentifier");
            final int _cursorIndexOfSpotIdentifierEntryEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "spotIdentifierEntryEnabled");
            final int _cursorIndexOfSpotIdentifierInputType = CursorUtil.getColumnIndexOrThrow(_cursor, "spotIdentifierInputType");
            final int _cursorIndexOfWrongSiteDetectionEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "wrongSiteDetectionEnabled");
            final int _cursorIndexOfDistanceFilteringDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceFilteringDisabled");
            final int _cursorIndexOfWrongSiteSearchRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "wrongSiteSearchRadius");
            final int _cursorIndexOfPickupWindowStart = CursorUtil.getColumnIndexOrThrow(_cursor, "pickup_window_start");
            final int _cursorIndexOfPickupWindowEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "pickup_window_end");
            final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "site_id");
            final int _cursorIndexOfSiteName = CursorUtil.getColumnIndexOrThrow(_cursor, "site_name");
            final int _cursorIndexOfSitePhone = CursorUtil.getColumnIndexOrThrow(_cursor, "site_phone");
            final int _cursorIndexOfSiteStreetAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "site_streetAddress");
            final int _cursorIndexOfSiteFullAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "site_fullAddress");
            final int _cursorIndexOfSiteLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "site_locality");
            final int _cursorIndexOfSiteRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "site_region");
            final int _cursorIndexOfSiteCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "site_country");
            final int _cursorIndexOfSitePostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "site_postalCode");
            final int _cursorIndexOfSiteLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "site_latitude");
            final int _cursorIndexOfSiteLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "site_longitude");
            final int _cursorIndexOfSiteCoverPhotoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "site_coverPhotoUrl");
            final int _cursorIndexOfSiteIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "site_iconUrl");
            final int _cursorIndexOfSiteInstructions = CursorUtil.getColumnIndexOrThrow(_cursor, "site_instructions");
            final int _cursorIndexOfSiteDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "site_description");
            final int _cursorIndexOfSitePartnerIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "site_partnerIdentifier");
            final int _cursorIndexOfSiteWrongSiteArrivalRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "site_wrongSiteArrivalRadius");
            final int _cursorIndexOfSiteOperationalStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "site_operationalStatus");
            final int _cursorIndexOfSitePrearrivalSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "site_prearrivalSeconds");
            final int _cursorIndexOfSiteGeofenceLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "site_geofence_latitude");
            final int _cursorIndexOfSiteGeofenceLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "site_geofence_longitude");
            final int _cursorIndexOfSiteGeofenceRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "site_geofence_radius");
            final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
            final int _cursorIndexOfCustomerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_phone");
            final int _cursorIndexOfCustomerCarType = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_carType");
            final int _cursorIndexOfCustomerCarColor = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_carColor");
            final int _cursorIndexOfCustomerLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_licensePlate");
            // Maps each order id to the list that will hold its regions, and an id seen twice
            // keeps one shared list. The map is filled with empty lists first so that the relation
            // fetch knows which keys to query.
            final LongSparseArray<ArrayList<BeaconRegion>> _collectionBeaconRegions = new LongSparseArray<ArrayList<BeaconRegion>>();
            // First pass: only the id column is read, and each distinct key gets an empty list.
            // With orders 3, 8 and 3, the map ends up with two keys, 3 and 8.
            while(_cursor.moveToNext()) {
              final long _tmpKey;
              _tmpKey = _cursor.getLong(_cursorIndexOfId);
              ArrayList<BeaconRegion> _tmpBeaconRegionsCollection = _collectionBeaconRegions.get(_tmpKey);
              if (_tmpBeaconRegionsCollection == null) {
                _tmpBeaconRegionsCollection = new ArrayList<BeaconRegion>();
                _collectionBeaconRegions.put(_tmpKey, _tmpBeaconRegionsCollection);
              }
            }
            // Rewinds to before the first row, so the second while loop, which starts with
            // moveToNext, begins again at row 0. Without the rewind, the build loop would see no
            // rows.
            _cursor.moveToPosition(-1);
            // Fills every list in the map in place with the regions whose order_id matches its
            // key. These lists are the same objects that the second pass later picks up.
            __fetchRelationshipbeaconRegionsAscomRadiusnetworksFlybuySdkDataRoomDomainBeaconRegion(_collectionBeaconRegions);
            final List<OrderAndBeaconRegions> _result = new ArrayList<OrderAndBeaconRegions>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final OrderAndBeaconRegions _item;
              final Order _tmpOrder;
              // An Order is built unless every one of its columns, nested ones included, is NULL.
              // A row with only the id set still yields an Order with most fields null.
              if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfArrivedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfRedeemedAt) && _cursor.isNull(_cursorIndexOfCustomerState) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfEtaAt) && _cursor.isNull(_cursorIndexOfDisplayName) && _cursor.isNull(_cursorIndexOfDisplayDetail) && _cursor.isNull(_cursorIndexOfPartnerIdentifier) && _cursor.isNull(_cursorIndexOfPartnerIdentifierForCustomer) && _cursor.isNull(_cursorIndexOfPartnerIdentifierForCrew) && _cursor.isNull(_cursorIndexOfRedemptionCode) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPickupType) && _cursor.isNull(_cursorIndexOfCustomerRatingValue) && _cursor.isNull(_cursorIndexOfCustomerRatingComments) && _cursor.isNull(_cursorIndexOfPushToken) && _cursor.isNull(_cursorIndexOfAlwaysShowVehicleInfoFields) && _cursor.isNull(_cursorIndexOfCustomerNameEditingEnabled) && _cursor.isNull(_cursorIndexOfPickupTypeSelectionEnabled) && _cursor.isNull(_cursorIndexOfRequireVehicleInfoIfVisible) && _cursor.isNull(_cursorIndexOfCurbsideLocalizedString) && _cursor.isNull(_cursorIndexOfPickupLocalizedString) && _cursor.isNull(_cursorIndexOfLocationTrackingEnabled) && _cursor.isNull(_cursorIndexOfProjectAccentColor) && _cursor.isNull(_cursorIndexOfProjectAccentTextColor) && _cursor.isNull(_cursorIndexOfSpotIdentifier) && _cursor.isNull(_cursorIndexOfSpotIdentifierEntryEnabled) && _cursor.isNull(_cursorIndexOfSpotIdentifierInputType) && _cursor.isNull(_cursorIndexOfWrongSiteDetectionEnabled) && _cursor.isNull(_cursorIndexOfDistanceFilteringDisabled) && _cursor.isNull(_cursorIndexOfWrongSiteSearchRadius) && _cursor.isNull(_cursorIndexOfPickupWindowStart) && _cursor.isNull(_cursorIndexOfPickupWindowEnd) && _cursor.isNull(_cursorIndexOfSiteId) && _cursor.isNull(_cursorIndexOfSiteName) && _cursor.isNull(_cursorIndexOfSitePhone) && _cursor.isNull(_cursorIndexOfSiteStreetAddress) && _cursor.isNull(_cursorIndexOfSiteFullAddress) && _cursor.isNull(_cursorIndexOfSiteLocality) && _cursor.isNull(_cursorIndexOfSiteRegion) && _cursor.isNull(_cursorIndexOfSiteCountry) && _cursor.isNull(_cursorIndexOfSitePostalCode) && _cursor.isNull(_cursorIndexOfSiteLatitude) && _cursor.isNull(_cursorIndexOfSiteLongitude) && _cursor.isNull(_cursorIndexOfSiteCoverPhotoUrl) && _cursor.isNull(_cursorIndexOfSiteIconUrl) && _cursor.isNull(_cursorIndexOfSiteInstructions) && _cursor.isNull(_cursorIndexOfSiteDescription) && _cursor.isNull(_cursorIndexOfSitePartnerIdentifier) && _cursor.isNull(_cursorIndexOfSiteWrongSiteArrivalRadius) && _cursor.isNull(_cursorIndexOfSiteOperationalStatus) && _cursor.isNull(_cursorIndexOfSitePrearrivalSeconds) && _cursor.isNull(_cursorIndexOfSiteGeofenceLatitude) && _cursor.isNull(_cursorIndexOfSiteGeofenceLongitude) && _cursor.isNull(_cursorIndexOfSiteGeofenceRadius) && _cursor.isNull(_cursorIndexOfCustomerName) && _cursor.isNull(_cursorIndexOfCustomerPhone) && _cursor.isNull(_cursorIndexOfCustomerCarType) && _cursor.isNull(_cursorIndexOfCustomerCarColor) && _cursor.isNull(_cursorIndexOfCustomerLicensePlate))) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpType;
                if (_cursor.isNull(_cursorIndexOfType)) {
                  _tmpType = null;
                } else {
                  _tmpType = _cursor.getString(_cursorIndexOfType);
                }
                final Instant _tmpCreatedAt;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getString(_cursorIndexOfCreatedAt);
                }
                // Timestamps are stored as text and turned into Instant by the converter. A NULL
                // column reaches toInstant as null.
                _tmpCreatedAt = __roomConverters.toInstant(_tmp);
                final Instant _tmpArrivedAt;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfArrivedAt)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getString(_cursorIndexOfArrivedAt);
                }
                _tmpArrivedAt = __roomConverters.toInstant(_tmp_1);
                final Instant _tmpUpdatedAt;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = _cursor.getString(_cursorIndexOfUpdatedAt);
                }
                _tmpUpdatedAt = __roomConverters.toInstant(_tmp_2);
                final Instant _tmpRedeemedAt;
                final String _tmp_3;
                if (_cursor.isNull(_cursorIndexOfRedeemedAt)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getString(_cursorIndexOfRedeemedAt);
                }
                _tmpRedeemedAt = __roomConverters.toInstant(_tmp_3);
                final String _tmpCustomerState;
                if (_cursor.isNull(_cursorIndexOfCustomerState)) {
                  _tmpCustomerState = null;
                } else {
                  _tmpCustomerState = _cursor.getString(_cursorIndexOfCustomerState);
                }
                final String _tmpState;
                if (_cursor.isNull(_cursorIndexOfState)) {
                  _tmpState = null;
                } else {
                  _tmpState = _cursor.getString(_cursorIndexOfState);
                }
                final Instant _tmpEtaAt;
                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfEtaAt)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getString(_cursorIndexOfEtaAt);
                }
                _tmpEtaAt = __roomConverters.toInstant(_tmp_4);
                final String _tmpDisplayName;
                if (_cursor.isNull(_cursorIndexOfDisplayName)) {
                  _tmpDisplayName = null;
                } else {
                  _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
                }
                final String _tmpDisplayDetail;
                if (_cursor.isNull(_cursorIndexOfDisplayDetail)) {
                  _tmpDisplayDetail = null;
                } else {
                  _tmpDisplayDetail = _cursor.getString(_cursorIndexOfDisplayDetail);
                }
                final String _tmpPartnerIdentifier;
                if (_cursor.isNull(_cursorIndexOfPartnerIdentifier)) {
                  _tmpPartnerIdentifier = null;
                } else {
                  _tmpPartnerIdentifier = _cursor.getString(_cursorIndexOfPartnerIdentifier);
                }
                final String _tmpPartnerIdentifierForCustomer;
                if (_cursor.isNull(_cursorIndexOfPartnerIdentifierForCustomer)) {
                  _tmpPartnerIdentifierForCustomer = null;
                } else {
                  _tmpPartnerIdentifierForCustomer = _cursor.getString(_cursorIndexOfPartnerIdentifierForCustomer);
                }
                final String _tmpPartnerIdentifierForCrew;
                if (_cursor.isNull(_cursorIndexOfPartnerIdentifierForCrew)) {
                  _tmpPartnerIdentifierForCrew = null;
                } else {
                  _tmpPartnerIdentifierForCrew = _cursor.getString(_cursorIndexOfPartnerIdentifierForCrew);
                }
                final String _tmpRedemptionCode;
                if (_cursor.isNull(_cursorIndexOfRedemptionCode)) {
                  _tmpRedemptionCode = null;
                } else {
                  _tmpRedemptionCode = _cursor.getString(_cursorIndexOfRedemptionCode);
                }
                final String _tmpCustomerId;
                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                  _tmpCustomerId = null;
                } else {
                  _tmpCustomerId = _cursor.getString(_cursorIndexOfCustomerId);
                }
                final String _tmpPickupType;
                if (_cursor.isNull(_cursorIndexOfPickupType)) {
                  _tmpPickupType = null;
                } else {
                  _tmpPickupType = _cursor.getString(_cursorIndexOfPickupType);
                }
                final Integer _tmpCustomerRatingValue;
                if (_cursor.isNull(_cursorIndexOfCustomerRatingValue)) {
                  _tmpCustomerRatingValue = null;
                } else {
                  _tmpCustomerRatingValue = _cursor.getInt(_cursorIndexOfCustomerRatingValue);
                }
                final String _tmpCustomerRatingComments;
                if (_cursor.isNull(_cursorIndexOfCustomerRatingComments)) {
                  _tmpCustomerRatingComments = null;
                } else {
                  _tmpCustomerRatingComments = _cursor.getString(_cursorIndexOfCustomerRatingComments);
                }
                final String _tmpPushToken;
                if (_cursor.isNull(_cursorIndexOfPushToken)) {
                  _tmpPushToken = null;
                } else {
                  _tmpPushToken = _cursor.getString(_cursorIndexOfPushToken);
                }
                // Boolean columns are stored as integers and read as != 0, so 0 gives false, while
                // 1 or any other non-zero value such as 2 gives true. These reads have no isNull
                // check, so the value for a NULL column depends on the cursor's getInt.
                final boolean _tmpAlwaysShowVehicleInfoFields;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfAlwaysShowVehicleInfoFields);
                _tmpAlwaysShowVehicleInfoFields = _tmp_5 != 0;
                final boolean _tmpCustomerNameEditingEnabled;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfCustomerNameEditingEnabled);
                _tmpCustomerNameEditingEnabled = _tmp_6 != 0;
                final boolean _tmpPickupTypeSelectionEnabled;
                final int _tmp_7;
                _tmp_7 = _cursor.getInt(_cursorIndexOfPickupTypeSelectionEnabled);
                _tmpPickupTypeSelectionEnabled = _tmp_7 != 0;
                final boolean _tmpRequireVehicleInfoIfVisible;
                final int _tmp_8;
                _tmp_8 = _cursor.getInt(_cursorIndexOfRequireVehicleInfoIfVisible);
                _tmpRequireVehicleInfoIfVisible = _tmp_8 != 0;
                final String _tmpCurbsideLocalizedString;
                if (_cursor.isNull(_cursorIndexOfCurbsideLocalizedString)) {
                  _tmpCurbsideLocalizedString = null;
                } else {
                  _tmpCurbsideLocalizedString = _cursor.getString(_cursorIndexOfCurbsideLocalizedString);
                }
                final String _tmpPickupLocalizedString;
                if (_cursor.isNull(_cursorIndexOfPickupLocalizedString)) {
                  _tmpPickupLocalizedString = null;
                } else {
                  _tmpPickupLocalizedString = _cursor.getString(_cursorIndexOfPickupLocalizedString);
                }
                final boolean _tmpLocationTrackingEnabled;
                final int _tmp_9;
                _tmp_9 = _cursor.getInt(_cursorIndexOfLocationTrackingEnabled);
                _tmpLocationTrackingEnabled = _tmp_9 != 0;
                final String _tmpProjectAccentColor;
                if (_cursor.isNull(_cursorIndexOfProjectAccentColor)) {
                  _tmpProjectAccentColor = null;
                } else {
                  _tmpProjectAccentColor = _cursor.getString(_cursorIndexOfProjectAccentColor);
                }
                final String _tmpProjectAccentTextColor;
                if (_cursor.isNull(_cursorIndexOfProjectAccentTextColor)) {
                  _tmpProjectAccentTextColor = null;
                } else {
                  _tmpProjectAccentTextColor = _cursor.getString(_cursorIndexOfProjectAccentTextColor);
                }
                final String _tmpSpotIdentifier;
                if (_cursor.isNull(_cursorIndexOfSpotIdentifier)) {
                  _tmpSpotIdentifier = null;
                } else {
                  _tmpSpotIdentifier = _cursor.getString(_cursorIndexOfSpotIdentifier);
                }
                final boolean _tmpSpotIdentifierEntryEnabled;
                final int _tmp_10;
                _tmp_10 = _cursor.getInt(_cursorIndexOfSpotIdentifierEntryEnabled);
                _tmpSpotIdentifierEntryEnabled = _tmp_10 != 0;
                final InputType _tmpSpotIdentifierInputType;
                final String _tmp_11;
                if (_cursor.isNull(_cursorIndexOfSpotIdentifierInputType)) {
                  _tmp_11 = null;
                } else {
                  _tmp_11 = _cursor.getString(_cursorIndexOfSpotIdentifierInputType);
                }
                // The spot input type is stored as text and mapped back to an InputType by the
                // converter. A NULL column is passed to toInputType as null.
                _tmpSpotIdentifierInputType = __roomConverters.toInputType(_tmp_11);
                final boolean _tmpWrongSiteDetectionEnabled;
                final int _tmp_12;
                _tmp_12 = _cursor.getInt(_cursorIndexOfWrongSiteDetectionEnabled);
                _tmpWrongSiteDetectionEnabled = _tmp_12 != 0;
                final boolean _tmpDistanceFilteringDisabled;
                final int _tmp_13;
                _tmp_13 = _cursor.getInt(_cursorIndexOfDistanceFilteringDisabled);
                _tmpDistanceFilteringDisabled = _tmp_13 != 0;
                final double _tmpWrongSiteSearchRadius;
                // Read as a primitive double with no null check, unlike the nullable text columns
                // around it.
                _tmpWrongSiteSearchRadius = _cursor.getDouble(_cursorIndexOfWrongSiteSearchRadius);
                final PickupWindow _tmpPickupWindow;
                // The pickup window is null only when both of its columns are NULL. If just one is
                // set, a PickupWindow is still built, with the other end passed to toInstant as
                // null.
                if (! (_cursor.isNull(_cursorIndexOfPickupWindowStart) && _cursor.isNull(_cursorIndexOfPickupWindowEnd))) {
                  final Instant _tmpPickupWindowStart;
                  final String _tmp_14;
                  if (_cursor.isNull(_cursorIndexOfPickupWindowStart)) {
                    _tmp_14 = null;
                  } else {
                    _tmp_14 = _cursor.getString(_cursorIndexOfPickupWindowStart);
                  }
                  _tmpPickupWindowStart = __roomConverters.toInstant(_tmp_14);
                  final Instant _tmpPickupWindowEnd;
                  final String _tmp_15;
                  if (_cursor.isNull(_cursorIndexOfPickupWindowEnd)) {
                    _tmp_15 = null;
                  } else {
                    _tmp_15 = _cursor.getString(_cursorIndexOfPickupWindowEnd);
                  }
                  _tmpPickupWindowEnd = __roomConverters.toInstant(_tmp_15);
                  _tmpPickupWindow = new PickupWindow(_tmpPickupWindowStart,_tmpPickupWindowEnd);
                } else  {
                  _tmpPickupWindow = null;
                }
                final Site _tmpSite;
                // The embedded Site follows the same all-NULL rule. One non-NULL site column, for
                // example only site_name, is enough to build a Site, and its numeric fields are
                // then read from NULL columns.
                if (! (_cursor.isNull(_cursorIndexOfSiteId) && _cursor.isNull(_cursorIndexOfSiteName) && _cursor.isNull(_cursorIndexOfSitePhone) && _cursor.isNull(_cursorIndexOfSiteStreetAddress) && _cursor.isNull(_cursorIndexOfSiteFullAddress) && _cursor.isNull(_cursorIndexOfSiteLocality) && _cursor.isNull(_cursorIndexOfSiteRegion) && _cursor.isNull(_cursorIndexOfSiteCountry) && _cursor.isNull(_cursorIndexOfSitePostalCode) && _cursor.isNull(_cursorIndexOfSiteLatitude) && _cursor.isNull(_cursorIndexOfSiteLongitude) && _cursor.isNull(_cursorIndexOfSiteCoverPhotoUrl) && _cursor.isNull(_cursorIndexOfSiteIconUrl) && _cursor.isNull(_cursorIndexOfSiteInstructions) && _cursor.isNull(_cursorIndexOfSiteDescription) && _cursor.isNull(_cursorIndexOfSitePartnerIdentifier) && _cursor.isNull(_cursorIndexOfSiteWrongSiteArrivalRadius) && _cursor.isNull(_cursorIndexOfSiteOperationalStatus) && _cursor.isNull(_cursorIndexOfSitePrearrivalSeconds) && _cursor.isNull(_cursorIndexOfSiteGeofenceLatitude) && _cursor.isNull(_cursorIndexOfSiteGeofenceLongitude) && _cursor.isNull(_cursorIndexOfSiteGeofenceRadius))) {
                  final int _tmpId_1;
                  _tmpId_1 = _cursor.getInt(_cursorIndexOfSiteId);
                  final String _tmpName;
                  if (_cursor.isNull(_cursorIndexOfSiteName)) {
                    _tmpName = null;
                  } else {
                    _tmpName = _cursor.getString(_cursorIndexOfSiteName);
                  }
                  final String _tmpPhone;
                  if (_cursor.isNull(_cursorIndexOfSitePhone)) {
                    _tmpPhone = null;
                  } else {
                    _tmpPhone = _cursor.getString(_cursorIndexOfSitePhone);
                  }
                  final String _tmpStreetAddress;
                  if (_cursor.isNull(_cursorIndexOfSiteStreetAddress)) {
                    _tmpStreetAddress = null;
                  } else {
                    _tmpStreetAddress = _cursor.getString(_cursorIndexOfSiteStreetAddress);
                  }
                  final String _tmpFullAddress;
                  if (_cursor.isNull(_cursorIndexOfSiteFullAddress)) {
                    _tmpFullAddress = null;
                  } else {
                    _tmpFullAddress = _cursor.getString(_cursorIndexOfSiteFullAddress);
                  }
                  final String _tmpLocality;
                  if (_cursor.isNull(_cursorIndexOfSiteLocality)) {
                    _tmpLocality = null;
                  } else {
                    _tmpLocality = _cursor.getString(_cursorIndexOfSiteLocality);
                  }
                  final String _tmpRegion;
                  if (_cursor.isNull(_cursorIndexOfSiteRegion)) {
                    _tmpRegion = null;
                  } else {
                    _tmpRegion = _cursor.getString(_cursorIndexOfSiteRegion);
                  }
                  final String _tmpCountry;
                  if (_cursor.isNull(_cursorIndexOfSiteCountry)) {
                    _tmpCountry = null;
                  } else {
                    _tmpCountry = _cursor.getString(_cursorIndexOfSiteCountry);
                  }
                  final String _tmpPostalCode;
                  if (_cursor.isNull(_cursorIndexOfSitePostalCode)) {
                    _tmpPostalCode = null;
                  } else {
                    _tmpPostalCode = _cursor.getString(_cursorIndexOfSitePostalCode);
                  }
                  // Site latitude and longitude are read as text here. The geofence below reads
                  // its own latitude and longitude as doubles from separate columns.
                  final String _tmpLatitude;
                  if (_cursor.isNull(_cursorIndexOfSiteLatitude)) {
                    _tmpLatitude = null;
                  } else {
                    _tmpLatitude = _cursor.getString(_cursorIndexOfSiteLatitude);
                  }
                  final String _tmpLongitude;
                  if (_cursor.isNull(_cursorIndexOfSiteLongitude)) {
                    _tmpLongitude = null;
                  } else {
                    _tmpLongitude = _cursor.getString(_cursorIndexOfSiteLongitude);
                  }
                  final String _tmpCoverPhotoUrl;
                  if (_cursor.isNull(_cursorIndexOfSiteCoverPhotoUrl)) {
                    _tmpCoverPhotoUrl = null;
                  } else {
                    _tmpCoverPhotoUrl = _cursor.getString(_cursorIndexOfSiteCoverPhotoUrl);
                  }
                  final String _tmpIconUrl;
                  if (_cursor.isNull(_cursorIndexOfSiteIconUrl)) {
                    _tmpIconUrl = null;
                  } else {
                    _tmpIconUrl = _cursor.getString(_cursorIndexOfSiteIconUrl);
                  }
                  final String _tmpInstructions;
                  if (_cursor.isNull(_cursorIndexOfSiteInstructions)) {
                    _tmpInstructions = null;
                  } else {
                    _tmpInstructions = _cursor.getString(_cursorIndexOfSiteInstructions);
                  }
                  final String _tmpDescription;
                  if (_cursor.isNull(_cursorIndexOfSiteDescription)) {
                    _tmpDescription = null;
                  } else {
                    _tmpDescription = _cursor.getString(_cursorIndexOfSiteDescription);
                  }
                  final String _tmpPartnerIdentifier_1;
                  if (_cursor.isNull(_cursorIndexOfSitePartnerIdentifier)) {
                    _tmpPartnerIdentifier_1 = null;
                  } else {
                    _tmpPartnerIdentifier_1 = _cursor.getString(_cursorIndexOfSitePartnerIdentifier);
                  }
                  final double _tmpWrongSiteArrivalRadius;
                  _tmpWrongSiteArrivalRadius = _cursor.getDouble(_cursorIndexOfSiteWrongSiteArrivalRadius);
                  final String _tmpOperationalStatus;
                  if (_cursor.isNull(_cursorIndexOfSiteOperationalStatus)) {
                    _tmpOperationalStatus = null;
                  } else {
                    _tmpOperationalStatus = _cursor.getString(_cursorIndexOfSiteOperationalStatus);
                  }
                  final int _tmpPrearrivalSeconds;
                  _tmpPrearrivalSeconds = _cursor.getInt(_cursorIndexOfSitePrearrivalSeconds);
                  final CircularRegion _tmpGeofence;
                  // The geofence is null only if latitude, longitude and radius are all NULL.
                  // Otherwise all three are read as numbers, with the radius as a float, and a
                  // CircularRegion is built.
                  if (! (_cursor.isNull(_cursorIndexOfSiteGeofenceLatitude) && _cursor.isNull(_cursorIndexOfSiteGeofenceLongitude) && _cursor.isNull(_cursorIndexOfSiteGeofenceRadius))) {
                    final double _tmpLatitude_1;
                    _tmpLatitude_1 = _cursor.getDouble(_cursorIndexOfSiteGeofenceLatitude);
                    final double _tmpLongitude_1;
                    _tmpLongitude_1 = _cursor.getDouble(_cursorIndexOfSiteGeofenceLongitude);
                    final float _tmpRadius;
                    _tmpRadius = _cursor.getFloat(_cursorIndexOfSiteGeofenceRadius);
                    _tmpGeofence = new CircularRegion(_tmpLatitude_1,_tmpLongitude_1,_tmpRadius);
                  } else  {
                    _tmpGeofence = null;
                  }
                  _tmpSite = new Site(_tmpId_1,_tmpName,_tmpPhone,_tmpStreetAddress,_tmpFullAddress,_tmpLocality,_tmpRegion,_tmpCountry,_tmpPostalCode,_tmpLatitude,_tmpLongitude,_tmpCoverPhotoUrl,_tmpIconUrl,_tmpInstructions,_tmpDescription,_tmpPartnerIdentifier_1,_tmpGeofence,_tmpWrongSiteArrivalRadius,_tmpOperationalStatus,_tmpPrearrivalSeconds);
                } else  {
                  _tmpSite = null;
                }
                final CustomerInfo _tmpCustomer;
                // Customer info follows the same rule: it is null only when name, phone, car type,
                // car color and licence plate are all NULL.
                if (! (_cursor.isNull(_cursorIndexOfCustomerName) && _cursor.isNull(_cursorIndexOfCustomerPhone) && _cursor.isNull(_cursorIndexOfCustomerCarType) && _cursor.isNull(_cursorIndexOfCustomerCarColor) && _cursor.isNull(_cursorIndexOfCustomerLicensePlate))) {
                  final String _tmpName_1;
                  if (_cursor.isNull(_cursorIndexOfCustomerName)) {
                    _tmpName_1 = null;
                  } else {
                    _tmpName_1 = _cursor.getString(_cursorIndexOfCustomerName);
                  }
                  final String _tmpPhone_1;
                  if (_cursor.isNull(_cursorIndexOfCustomerPhone)) {
                    _tmpPhone_1 = null;
                  } else {
                    _tmpPhone_1 = _cursor.getString(_cursorIndexOfCustomerPhone);
                  }
                  final String _tmpCarType;
                  if (_cursor.isNull(_cursorIndexOfCustomerCarType)) {
                    _tmpCarType = null;
                  } else {
                    _tmpCarType = _cursor.getString(_cursorIndexOfCustomerCarType);
                  }
                  final String _tmpCarColor;
                  if (_cursor.isNull(_cursorIndexOfCustomerCarColor)) {
                    _tmpCarColor = null;
                  } else {
                    _tmpCarColor = _cursor.getString(_cursorIndexOfCustomerCarColor);
                  }
                  final String _tmpLicensePlate;
                  if (_cursor.isNull(_cursorIndexOfCustomerLicensePlate)) {
                    _tmpLicensePlate = null;
                  } else {
                    _tmpLicensePlate = _cursor.getString(_cursorIndexOfCustomerLicensePlate);
                  }
                  _tmpCustomer = new CustomerInfo(_tmpName_1,_tmpPhone_1,_tmpCarType,_tmpCarColor,_tmpLicensePlate);
                } else  {
                  _tmpCustomer = null;
                }
                // The argument order must match the Order constructor exactly. The nested
                // PickupWindow, Site and CustomerInfo objects are passed in as built, or as null.
                _tmpOrder = new Order(_tmpId,_tmpType,_tmpCreatedAt,_tmpArrivedAt,_tmpUpdatedAt,_tmpRedeemedAt,_tmpCustomerState,_tmpState,_tmpEtaAt,_tmpDisplayName,_tmpDisplayDetail,_tmpPartnerIdentifier,_tmpPartnerIdentifierForCustomer,_tmpPartnerIdentifierForCrew,_tmpRedemptionCode,_tmpCustomerId,_tmpPickupWindow,_tmpPickupType,_tmpSite,_tmpCustomer,_tmpCustomerRatingValue,_tmpCustomerRatingComments,_tmpPushToken,_tmpAlwaysShowVehicleInfoFields,_tmpCustomerNameEditingEnabled,_tmpPickupTypeSelectionEnabled,_tmpRequireVehicleInfoIfVisible,_tmpCurbsideLocalizedString,_tmpPickupLocalizedString,_tmpLocationTrackingEnabled,_tmpProjectAccentColor,_tmpProjectAccentTextColor,_tmpSpotIdentifier,_tmpSpotIdentifierEntryEnabled,_tmpSpotIdentifierInputType,_tmpWrongSiteDetectionEnabled,_tmpDistanceFilteringDisabled,_tmpWrongSiteSearchRadius);
              } else  {
                _tmpOrder = null;
              }
              final ArrayList<BeaconRegion> _tmpBeaconRegionsCollection_1;
              final long _tmpKey_1;
              // The id is read again, as a long, to find this order's list. If no list is found, a
              // new empty one is used, so beaconRegions is never null, even for an order with no
              // regions.
              _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
              _tmpBeaconRegionsCollection_1 = _collectionBeaconRegions.get(_tmpKey_1);
              final ArrayList<BeaconRegion> _tmpBeaconRegions = _tmpBeaconRegionsCollection_1 != null ? _tmpBeaconRegionsCollection_1 : new ArrayList<BeaconRegion>();
              // order is assigned as a field and the regions through a setter. An all-NULL row
              // still adds an item, with a null order and an empty region list.
              _item = new OrderAndBeaconRegions();
              _item.order = _tmpOrder;
              _item.setBeaconRegions(_tmpBeaconRegions);
              _result.add(_item);
            }
            // The read transaction is marked successful only after every row is built. If anything
            // above throws, endTransaction runs without that mark and the exception propagates out
            // of call.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // The cursor is closed in this inner finally before the outer finally ends the
            // transaction, so the cursor never outlives the transaction it read in.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Fills the lists in _map with the beacon regions whose order_id equals each key, and returns
   * nothing. The query uses one bind argument per key, so a map larger than
   * RoomDatabase.MAX_BIND_PARAMETER_CNT is split into batches and this method calls itself for
   * each one. Results are added to the lists already in _map.
   */
  private void __fetchRelationshipbeaconRegionsAscomRadiusnetworksFlybuySdkDataRoomDomainBeaconRegion(
      final LongSparseArray<ArrayList<BeaconRegion>> _map) {
    // No keys means no query; otherwise an empty IN list would be built.
    if (_map.isEmpty()) {
      return;
    }
    // Fetch in batches to stay within SQLite's bind parameter limit.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Copies key/list pairs into an inner map and flushes it each time it reaches the limit. The
      // values are the same list objects as in _map, so filling a batch fills the caller's lists.
      // If the limit is 999, 2500 keys go out as batches of 999, 999 and 502. No batch exceeds the
      // limit, so the recursive call takes the direct path below and does not split again.
      LongSparseArray<ArrayList<BeaconRegion>> _tmpInnerMap = new LongSparseArray<ArrayList<BeaconRegion>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      final int _limit = _map.size();
      int _mapIndex = 0;
      int _tmpIndex = 0;
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipbeaconRegionsAscomRadiusnetworksFlybuySdkDataRoomDomainBeaconRegion(_tmpInnerMap);
          // A fresh map is started for each batch, so a flushed batch is not queried again along
          // with the next one.
          _tmpInnerMap = new LongSparseArray<ArrayList<BeaconRegion>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the remainder that is smaller than a full batch. When the key count is an exact
      // multiple of the limit, _tmpIndex is 0 here and nothing extra is sent.
      if(_tmpIndex > 0) {
        __fetchRelationshipbeaconRegionsAscomRadiusnetworksFlybuySdkDataRoomDomainBeaconRegion(_tmpInnerMap);
      }
      // Returning here keeps the whole oversized map from also being queried in one statement
      // below.
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Builds an IN list with one placeholder per key; for keys 3 and 8, the SQL ends in IN (?,?).
    // The columns are named explicitly, so this SELECT fixes their positions.
    _stringBuilder.append("SELECT `uuid`,`major`,`minor`,`order_id`,`id` FROM `beacon_regions` WHERE `order_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the map's index order, one per placeholder, starting at argument 1, so the
    // number of bound values always matches _inputSize.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 instead of throwing when order_id is absent. The method then
      // returns with the lists still empty, and the finally block still closes the cursor.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "order_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
      final int _cursorIndexOfMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "minor");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while(_cursor.moveToNext()) {
        final long _tmpKey;
        // Each row is routed by its order_id to that order's list, and a row whose key is not in
        // the map is skipped. Regions are appended in cursor order, so calling this twice with the
        // same map adds the same regions twice.
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<BeaconRegion> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final BeaconRegion _item_1;
          final UUID _tmpUuid;
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfUuid)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfUuid);
          }
          _tmpUuid = __roomConverters.fromString(_tmp);
          final Integer _tmpMajor;
          if (_cursor.isNull(_cursorIndexOfMajor)) {
            _tmpMajor = null;
          } else {
            _tmpMajor = _cursor.getInt(_cursorIndexOfMajor);
          }
          final Integer _tmpMinor;
          if (_cursor.isNull(_cursorIndexOfMinor)) {
            _tmpMinor = null;
          } else {
            _tmpMinor = _cursor.getInt(_cursorIndexOfMinor);
          }
          final int _tmpOrderId;
          // The region keeps its stored order_id, which equals the key of the list it is filed
          // under.
          _tmpOrderId = _cursor.getInt(_cursorIndexOfOrderId);
          _item_1 = new BeaconRegion(_tmpUuid,_tmpMajor,_tmpMinor,_tmpOrderId);
          final int _tmpId;
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          _item_1.setId(_tmpId);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Lists the type converters this DAO needs supplied from outside. The list is empty because
   * RoomConverters is created directly in the field above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
