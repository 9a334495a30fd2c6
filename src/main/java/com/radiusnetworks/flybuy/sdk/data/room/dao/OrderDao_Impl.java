/*
 * Implements OrderDao on top of a RoomDatabase. The constructor builds two reusable statements: an
 * insertion adapter whose bind copies one Order into the 64 columns of an INSERT OR REPLACE, and a
 * shared DELETE for the whole table. insertAll and deleteAll run those statements inside a
 * transaction on the shared database. CoreDatabase.replaceOrders calls both inside its own
 * runInTransaction, so these transactions nest into that one and commit only with it. Instants and
 * the spot input type go through a private RoomConverters instance, and Booleans are stored as 1
 * or 0.
 */
package com.radiusnetworks.flybuy.sdk.data.room.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo;
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion;
import com.radiusnetworks.flybuy.sdk.data.room.RoomConverters;
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order;
import com.radiusnetworks.flybuy.sdk.data.room.domain.PickupWindow;
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site;

import java.util.Collections;
import java.util.List;

/**
 * Hand-written data access for the orders table (no annotation processing), in the form of
 * BeaconRegionDao_Impl. The embedded pickup window, site (with its geofence) and customer are
 * flattened into prefixed columns; a null embedded object is stored as NULLs. Each write runs in
 * its own transaction.
 */
@SuppressWarnings("unchecked")
public final class OrderDao_Impl implements OrderDao {
  /**
   * The database that compiles the statements below and owns their transactions.
   */
  private final RoomDatabase __db;

  /**
   * Compiles the INSERT once and reuses it; each insert rebinds it for one Order through bind
   * below.
   */
  private final EntityInsertionAdapter<Order> __insertionAdapterOfOrder;

  /**
   * RoomConverters has no fields, so a private instance behaves the same as any other.
   */
  private final RoomConverters __roomConverters = new RoomConverters();

  /**
   * Shared DELETE statement; the acquire and release calls in deleteAll let later calls reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only builds the statement holders; nothing is compiled or run until the first insert or delete
   * acquires a statement.
   */
  public OrderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Room calls createQuery once to compile the statement, then bind once for each entity it
    // inserts.
    this.__insertionAdapterOfOrder = new EntityInsertionAdapter<Order>(__db) {
      @Override
      public String createQuery() {
        // The column order here must match the bind indexes below one for one: position 1 is id,
        // 36 and 37 are the pickup window, 38 to 59 are the site with its geofence at 57 to 59,
        // and 60 to 64 are the customer. OR REPLACE deletes a row whose id already exists and
        // inserts the new one, so an update rewrites every column, not only the changed ones.
        return "INSERT OR REPLACE INTO `orders` (`id`,`type`,`createdAt`,`arrivedAt`,`updatedAt`,`redeemedAt`,`customerState`,`state`,`etaAt`,`displayName`,`displayDetail`,`partnerIdentifier`,`partnerIdentifierForCustomer`,`partnerIdentifierForCrew`,`redemptionCode`,`customerId`,`pickupType`,`customerRatingValue`,`customerRatingComments`,`pushToken`,`alwaysShowVehicleInfoFields`,`customerNameEditingEnabled`,`pickupTypeSelectionEnabled`,`requireVehicleInfoIfVisible`,`curbsideLocalizedString`,`pickupLocalizedString`,`locationTrackingEnabled`,`projectAccentColor`,`projectAccentTextColor`,`spotIdentifier`,`spotIdentifierEntryEnabled`,`spotIdentifierInputType`,`wrongSiteDetectionEnabled`,`distanceFilteringDisabled`,`wrongSiteSearchRadius`,`pickup_window_start`,`pickup_window_end`,`site_id`,`site_name`,`site_phone`,`site_streetAddress`,`site_fullAddress`,`site_locality`,`site_region`,`site_country`,`site_postalCode`,`site_latitude`,`site_longitude`,`site_coverPhotoUrl`,`site_iconUrl`,`site_instructions`,`site_description`,`site_partnerIdentifier`,`site_wrongSiteArrivalRadius`,`site_operationalStatus`,`site_prearrivalSeconds`,`site_geofence_latitude`,`site_geofence_longitude`,`site_geofence_radius`,`customer_name`,`customer_phone`,`customer_carType`,`customer_carColor`,`customer_licensePlate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Order value) {
        // The id is the primary key; the Kotlin Int is bound as a long.
        stmt.bindLong(1, value.getId());
        // Every nullable text field follows this pattern: NULL when absent, otherwise the string
        // as it is.
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }
        // fromInstant writes an instant as ISO-8601 text; a null instant gives null and binds
        // NULL.
        final String _tmp_3 = __roomConverters.fromInstant(value.getCreatedAt());
        if (_tmp_3 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_3);
        }
        final String _tmp_4 = __roomConverters.fromInstant(value.getArrivedAt());
        if (_tmp_4 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_4);
        }
        final String _tmp_5 = __roomConverters.fromInstant(value.getUpdatedAt());
        if (_tmp_5 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_5);
        }
        final String _tmp_6 = __roomConverters.fromInstant(value.getRedeemedAt());
        if (_tmp_6 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_6);
        }
        if (value.getCustomerState() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCustomerState());
        }
        if (value.getState() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getState());
        }
        final String _tmp_9 = __roomConverters.fromInstant(value.getEtaAt());
        if (_tmp_9 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_9);
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getDisplayName());
        }
        if (value.getDisplayDetail() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDisplayDetail());
        }
        if (value.getPartnerIdentifier() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getPartnerIdentifier());
        }
        if (value.getPartnerIdentifierForCustomer() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getPartnerIdentifierForCustomer());
        }
        if (value.getPartnerIdentifierForCrew() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getPartnerIdentifierForCrew());
        }
        if (value.getRedemptionCode() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getRedemptionCode());
        }
        if (value.getCustomerId() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCustomerId());
        }
        if (value.getPickupType() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getPickupType());
        }
        // The rating is a boxed number, so it needs this NULL check; without it, bindLong would
        // throw while unboxing a null.
        if (value.getCustomerRatingValue() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getCustomerRatingValue());
        }
        if (value.getCustomerRatingComments() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getCustomerRatingComments());
        }
        if (value.getPushToken() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getPushToken());
        }
        // Kotlin Booleans go into INTEGER NOT NULL columns as 1 for true and 0 for false; the
        // getters return primitives, so these positions never bind NULL.
        final int _tmp_21 = value.getAlwaysShowVehicleInfoFields() ? 1 : 0;
        stmt.bindLong(21, _tmp_21);
        final int _tmp_22 = value.getCustomerNameEditingEnabled() ? 1 : 0;
        stmt.bindLong(22, _tmp_22);
        final int _tmp_23 = value.getPickupTypeSelectionEnabled() ? 1 : 0;
        stmt.bindLong(23, _tmp_23);
        final int _tmp_24 = value.getRequireVehicleInfoIfVisible() ? 1 : 0;
        stmt.bindLong(24, _tmp_24);
        if (value.getCurbsideLocalizedString() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getCurbsideLocalizedString());
        }
        if (value.getPickupLocalizedString() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getPickupLocalizedString());
        }
        final int _tmp_27 = value.getLocationTrackingEnabled() ? 1 : 0;
        stmt.bindLong(27, _tmp_27);
        if (value.getProjectAccentColor() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getProjectAccentColor());
        }
        if (value.getProjectAccentTextColor() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getProjectAccentTextColor());
        }
        if (value.getSpotIdentifier() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getSpotIdentifier());
        }
        final int _tmp_31 = value.getSpotIdentifierEntryEnabled() ? 1 : 0;
        stmt.bindLong(31, _tmp_31);
        // The input type is stored by its constant name, for example NUMERIC; reading it back
        // through InputType.from ignores case, and a null type binds NULL.
        final String _tmp_32 = __roomConverters.fromInputType(value.getSpotIdentifierInputType());
        if (_tmp_32 == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, _tmp_32);
        }
        final int _tmp_33 = value.getWrongSiteDetectionEnabled() ? 1 : 0;
        stmt.bindLong(33, _tmp_33);
        final int _tmp_34 = value.getDistanceFilteringDisabled() ? 1 : 0;
        stmt.bindLong(34, _tmp_34);
        // A non-null double in Order, so there is no NULL branch; toOrder supplies 0.0 when the
        // server sent none.
        stmt.bindDouble(35, value.getWrongSiteSearchRadius());
        // An absent pickup window binds NULL to both of its columns. A window whose start and end
        // are both null is stored the same way.
        final PickupWindow _tmpPickupWindow = value.getPickupWindow();
        if (_tmpPickupWindow != null) {
          // Start and end are converted separately, so a window with only one end set keeps that
          // end and stores NULL for the other.
          final String _tmp_36 = __roomConverters.fromInstant(_tmpPickupWindow.getStart());
          if (_tmp_36 == null) {
            stmt.bindNull(36);
          } else {
            stmt.bindString(36, _tmp_36);
          }
          final String _tmp_37 = __roomConverters.fromInstant(_tmpPickupWindow.getEnd());
          if (_tmp_37 == null) {
            stmt.bindNull(37);
          } else {
            stmt.bindString(37, _tmp_37);
          }
        } else {
          stmt.bindNull(36);
          stmt.bindNull(37);
        }
        // The site is never null (a non-null Kotlin property), so it has no NULL branch.
        final Site _tmpSite = value.getSite();
        // site_id is NOT NULL; 0 is what toOrder stores here for an order that came without a
        // site.
        stmt.bindLong(38, _tmpSite.getId());
        if (_tmpSite.getName() == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, _tmpSite.getName());
        }
        if (_tmpSite.getPhone() == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindString(40, _tmpSite.getPhone());
        }
        if (_tmpSite.getStreetAddress() == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindString(41, _tmpSite.getStreetAddress());
        }
        if (_tmpSite.getFullAddress() == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, _tmpSite.getFullAddress());
        }
        if (_tmpSite.getLocality() == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindString(43, _tmpSite.getLocality());
        }
        if (_tmpSite.getRegion() == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindString(44, _tmpSite.getRegion());
        }
        if (_tmpSite.getCountry() == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindString(45, _tmpSite.getCountry());
        }
        if (_tmpSite.getPostalCode() == null) {
          stmt.bindNull(46);
        } else {
          stmt.bindString(46, _tmpSite.getPostalCode());
        }
        // The site's own latitude and longitude are strings bound into TEXT columns, unlike the
        // geofence coordinates, which are REAL.
        if (_tmpSite.getLatitude() == null) {
          stmt.bindNull(47);
        } else {
          stmt.bindString(47, _tmpSite.getLatitude());
        }
        if (_tmpSite.getLongitude() == null) {
          stmt.bindNull(48);
        } else {
          stmt.bindString(48, _tmpSite.getLongitude());
        }
        if (_tmpSite.getCoverPhotoUrl() == null) {
          stmt.bindNull(49);
        } else {
          stmt.bindString(49, _tmpSite.getCoverPhotoUrl());
        }
        if (_tmpSite.getIconUrl() == null) {
          stmt.bindNull(50);
        } else {
          stmt.bindString(50, _tmpSite.getIconUrl());
        }
        if (_tmpSite.getInstructions() == null) {
          stmt.bindNull(51);
        } else {
          stmt.bindString(51, _tmpSite.getInstructions());
        }
        if (_tmpSite.getDescription() == null) {
          stmt.bindNull(52);
        } else {
          stmt.bindString(52, _tmpSite.getDescription());
        }
        if (_tmpSite.getPartnerIdentifier() == null) {
          stmt.bindNull(53);
        } else {
          stmt.bindString(53, _tmpSite.getPartnerIdentifier());
        }
        // Non-null in Site; toSite supplies 0.0 when the value is missing, matching the NOT NULL
        // column.
        stmt.bindDouble(54, _tmpSite.getWrongSiteArrivalRadius());
        if (_tmpSite.getOperationalStatus() == null) {
          stmt.bindNull(55);
        } else {
          stmt.bindString(55, _tmpSite.getOperationalStatus());
        }
        // Bound as a long into a NOT NULL column; toSite supplies 0 when the server sends no
        // prearrival time.
        stmt.bindLong(56, _tmpSite.getPrearrivalSeconds());
        // The geofence sits inside the site; when it is absent, all three geofence columns are
        // NULL. The Float radius widens to double for bindDouble, so 0.1f is stored as about
        // 0.10000000149.
        final CircularRegion _tmpGeofence = _tmpSite.getGeofence();
        if (_tmpGeofence != null) {
          stmt.bindDouble(57, _tmpGeofence.getLatitude());
          stmt.bindDouble(58, _tmpGeofence.getLongitude());
          stmt.bindDouble(59, _tmpGeofence.getRadius());
        } else {
          stmt.bindNull(57);
          stmt.bindNull(58);
          stmt.bindNull(59);
        }
        // A null customer binds NULL to all five customer columns, the same as a customer whose
        // five fields are all null, so the two are stored alike.
        final CustomerInfo _tmpCustomer = value.getCustomer();
        if (_tmpCustomer != null) {
          if (_tmpCustomer.getName() == null) {
            stmt.bindNull(60);
          } else {
            stmt.bindString(60, _tmpCustomer.getName());
          }
          if (_tmpCustomer.getPhone() == null) {
            stmt.bindNull(61);
          } else {
            stmt.bindString(61, _tmpCustomer.getPhone());
          }
          if (_tmpCustomer.getCarType() == null) {
            stmt.bindNull(62);
          } else {
            stmt.bindString(62, _tmpCustomer.getCarType());
          }
          if (_tmpCustomer.getCarColor() == null) {
            stmt.bindNull(63);
          } else {
            stmt.bindString(63, _tmpCustomer.getCarColor());
          }
          if (_tmpCustomer.getLicensePlate() == null) {
            stmt.bindNull(64);
          } else {
            stmt.bindString(64, _tmpCustomer.getLicensePlate());
          }
        } else {
          stmt.bindNull(60);
          stmt.bindNull(61);
          stmt.bindNull(62);
          stmt.bindNull(63);
          stmt.bindNull(64);
        }
      }
    };
    // The DELETE has no WHERE clause, so it removes every order row but leaves beacon_regions
    // untouched; replaceOrders clears that table with its own call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM orders";
        return _query;
      }
    };
  }

  /**
   * All the given orders go in within one transaction. If any bind or insert throws, none of them
   * are kept. When two orders share an id, the last one wins because each replaces the row before
   * it. An empty call commits an empty transaction.
   */
  @Override
  public void insertAll(final Order... orders) {
    // Room's guard against running this blocking write on a coroutine context inherited from a
    // suspending transaction it is not part of; it throws before anything is written.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the compiled INSERT once per order, rebinding all 64 positions each time.
      __insertionAdapterOfOrder.insert(orders);
      // Reached only after every order went in; an exception skips it, and the finally block then
      // ends the transaction without committing.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Acquires the shared DELETE before the transaction and releases it in finally after
   * endTransaction, so the statement goes back for reuse even if the delete throws.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of deleted rows, which is not used here.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Empty because the only converter class is constructed in the field above rather than supplied
   * through the database builder.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
