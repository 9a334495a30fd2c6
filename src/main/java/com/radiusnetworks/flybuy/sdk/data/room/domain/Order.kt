/*
 * Room entity for one row of the orders table, keyed by the server's order id rather than a
 * generated one. Pickup window, site and customer are embedded and flattened into columns whose
 * names carry their prefix, so the site's name column becomes site_name. OrderAndBeaconRegions
 * loads an order together with its beacon regions by matching this id against
 * beacon_regions.order_id.
 */
package com.radiusnetworks.flybuy.sdk.data.room.domain

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.radiusnetworks.flybuy.sdk.data.common.InputType
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import org.threeten.bp.Instant

/**
 * The primary key has no autoGenerate, so each order's id must be set before it is stored, unlike
 * BeaconRegion's generated id.
 */
@Entity(tableName = "orders")
data class Order(
    @PrimaryKey val id: Int,
    val type: String?,
    val createdAt: Instant?,
    val arrivedAt: Instant?,
    val updatedAt: Instant?,
    val redeemedAt: Instant?,
    val customerState: String?,
    val state: String?,
    val etaAt: Instant?,
    val displayName: String?,
    val displayDetail: String?,
    val partnerIdentifier: String?,
    val partnerIdentifierForCustomer: String?,
    val partnerIdentifierForCrew: String?,
    val redemptionCode: String?,
    val customerId: String?,
    @Embedded(prefix = "pickup_window_") val pickupWindow: PickupWindow?,
    val pickupType: String?,
    @Embedded(prefix = "site_") val site: Site,
    @Embedded(prefix = "customer_") val customer: CustomerInfo?,
    val customerRatingValue: Int?,
    val customerRatingComments: String?,
    val pushToken: String?,
    val alwaysShowVehicleInfoFields: Boolean,
    val customerNameEditingEnabled: Boolean,
    val pickupTypeSelectionEnabled: Boolean,
    val requireVehicleInfoIfVisible: Boolean,
    val curbsideLocalizedString: String?,
    val pickupLocalizedString: String?,
    val locationTrackingEnabled: Boolean,
    val projectAccentColor: String?,
    val projectAccentTextColor: String?,
    val spotIdentifier: String?,
    val spotIdentifierEntryEnabled: Boolean,
    val spotIdentifierInputType: InputType?,
    val wrongSiteDetectionEnabled: Boolean,
    val distanceFilteringDisabled: Boolean,
    val wrongSiteSearchRadius: Double
) {
    /** Open until its state or its customer's state is one of [CLOSED_STATES]. */
    val isOpen: Boolean
        get() = state !in CLOSED_STATES && customerState !in CLOSED_STATES

    // One shared set, used by isOpen on every order.
    companion object {
        /**
         * Matched exactly and case-sensitively, so "Closed" does not count. A null state is never
         * in the set. For example, state "completed" with customerState null gives isOpen false,
         * and both null gives true.
         */
        val CLOSED_STATES = setOf("closed", "completed", "cancelled")
    }
}
