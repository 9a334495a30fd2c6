/*
 * Converts server models into the domain objects kept in the core database. toOrder is the main
 * path: it parses each timestamp with toInstantOrNull, builds the site through toSite and the
 * customer through toCustomerInfo, and reads the spot input type through InputType.from. It also
 * turns each nullable Boolean flag into false unless it is exactly true, so a missing flag and
 * false look the same afterwards. toBeaconRegions reads the same OrderData and passes the order's
 * id into each region it keeps.
 */
package com.radiusnetworks.flybuy.sdk.data.order

import com.radiusnetworks.flybuy.api.model.CustomerInfoData
import com.radiusnetworks.flybuy.api.model.OrderData
import com.radiusnetworks.flybuy.api.model.SiteData
import com.radiusnetworks.flybuy.sdk.data.common.InputType
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.BeaconRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.data.room.domain.PickupWindow
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import org.threeten.bp.Instant
import java.util.UUID

// API models to domain objects. Text that is not an ISO-8601 instant reads as null.

private fun String?.toInstantOrNull(): Instant? = this?.let { runCatching { Instant.parse(it) }.getOrNull() }

/**
 * A missing wrongSiteArrivalRadius becomes 0.0 and a missing prearrivalSeconds becomes 0, so both
 * fit the Site's non-null fields, which are stored in NOT NULL columns. A geofence is copied field
 * by field into a CircularRegion, or left null, which later stores as three NULL columns.
 */
fun SiteData.toSite() = Site(
    id, name, phone, streetAddress, fullAddress, locality, region, country, postalCode, latitude,
    longitude, coverPhotoUrl, iconUrl, instructions, description, partnerIdentifier,
    geofence?.let { CircularRegion(it.latitude, it.longitude, it.radius) },
    wrongSiteArrivalRadius ?: 0.0, operationalStatus, prearrivalSeconds ?: 0
)

/**
 * Copies the five fields one to one; null fields stay null.
 */
fun CustomerInfoData.toCustomerInfo() = CustomerInfo(name, phone, carType, carColor, licensePlate)

/** An order without a site gets an empty one with id 0. */
fun OrderData.toOrder() = Order(
    id, type, createdAt.toInstantOrNull(), arrivedAt.toInstantOrNull(), updatedAt.toInstantOrNull(),
    redeemedAt.toInstantOrNull(), customerState, state, etaAt.toInstantOrNull(), displayName,
    displayDetail, partnerIdentifier, partnerIdentifierForCustomer, partnerIdentifierForCrew,
    redemptionCode, customerId,
    pickupWindow?.let { PickupWindow(it.start.toInstantOrNull(), it.end.toInstantOrNull()) },
    pickupType,
    (site ?: SiteData(0, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)).toSite(),
    customer?.toCustomerInfo(), customerRatingValue, customerRatingComments, pushToken,
    alwaysShowVehicleInfoFields == true, customerNameEditingEnabled == true,
    pickupTypeSelectionEnabled == true, requireVehicleInfoIfVisible == true,
    curbsideLocalizedString, pickupLocalizedString, locationTrackingEnabled == true,
    projectAccentColor, projectAccentTextColor, spotIdentifier, spotIdentifierEntryEnabled == true,
    InputType.from(spotIdentifierInputType), wrongSiteDetectionEnabled == true,
    distanceFilteringDisabled == true, wrongSiteSearchRadius ?: 0.0
)

/** Regions whose uuid is not a UUID are left out. */
fun OrderData.toBeaconRegions(): List<BeaconRegion> = beaconRegions.orEmpty().mapNotNull { region ->
    runCatching { UUID.fromString(region.uuid) }.getOrNull()?.let { BeaconRegion(it, region.major, region.minor, id) }
}
