/*
 * Defines the order and site bodies. An OrderData nests its site, the customer's details, a pickup
 * window and its beacon regions, and FlyBuyCore maps each one to a stored Order plus its regions.
 * Requests wrap their fields in a data envelope through matching RequestData classes. Order calls
 * name the order by a code in the path, not by these ids. Non-null fields are limited to the ids,
 * siteId, the beacon UUID, the geofence numbers, and an event's order id and type.
 */
package com.radiusnetworks.flybuy.api.model

// JSON bodies of the order and site calls. Keys are the property names; instants are ISO-8601
// text.

data class GetOrdersResponse(val data: List<OrderData>?)

data class OrderResponse(val data: OrderData?)

/**
 * Most fields are optional text: states, timestamps and identifiers. States stay plain strings, so
 * any value the server sends is kept rather than rejected.
 */
data class OrderData(
    val id: Int,
    val type: String?,
    val createdAt: String?,
    val arrivedAt: String?,
    val updatedAt: String?,
    val redeemedAt: String?,
    val customerState: String?,
    val state: String?,
    val etaAt: String?,
    val displayName: String?,
    val displayDetail: String?,
    val partnerIdentifier: String?,
    val partnerIdentifierForCustomer: String?,
    val partnerIdentifierForCrew: String?,
    val redemptionCode: String?,
    val customerId: String?,
    val pickupWindow: PickupWindowData?,
    val pickupType: String?,
    val site: SiteData?,
    val customer: CustomerInfoData?,
    val customerRatingValue: Int?,
    val customerRatingComments: String?,
    val pushToken: String?,
    val alwaysShowVehicleInfoFields: Boolean?,
    val customerNameEditingEnabled: Boolean?,
    val pickupTypeSelectionEnabled: Boolean?,
    val requireVehicleInfoIfVisible: Boolean?,
    val curbsideLocalizedString: String?,
    val pickupLocalizedString: String?,
    val locationTrackingEnabled: Boolean?,
    val projectAccentColor: String?,
    val projectAccentTextColor: String?,
    val spotIdentifier: String?,
    val spotIdentifierEntryEnabled: Boolean?,
    val spotIdentifierInputType: String?,
    val wrongSiteDetectionEnabled: Boolean?,
    val distanceFilteringDisabled: Boolean?,
    val wrongSiteSearchRadius: Double?,
    val beaconRegions: List<BeaconRegionData>?,
)

data class PickupWindowData(val start: String?, val end: String?)

data class CustomerInfoData(
    val name: String?,
    val phone: String?,
    val carType: String?,
    val carColor: String?,
    val licensePlate: String?,
)

/**
 * major and minor are nullable, so a region may carry the UUID alone.
 */
data class BeaconRegionData(val uuid: String, val major: Int?, val minor: Int?)

data class GetSitesResponse(val data: List<SiteData>?)

/** The API sends the site's coordinates as text. */
data class SiteData(
    val id: Int,
    val name: String?,
    val phone: String?,
    val streetAddress: String?,
    val fullAddress: String?,
    val locality: String?,
    val region: String?,
    val country: String?,
    val postalCode: String?,
    val latitude: String?,
    val longitude: String?,
    val coverPhotoUrl: String?,
    val iconUrl: String?,
    val instructions: String?,
    val description: String?,
    val partnerIdentifier: String?,
    val geofence: GeofenceData?,
    val wrongSiteArrivalRadius: Double?,
    val operationalStatus: String?,
    val prearrivalSeconds: Int?,
)

/**
 * Unlike SiteData's own text coordinates, the geofence centre and radius arrive as numbers.
 */
data class GeofenceData(val latitude: Double, val longitude: Double, val radius: Float)

data class CreateOrderRequest(val data: CreateOrderRequestData)

/**
 * siteId is the only field this request must carry.
 */
data class CreateOrderRequestData(
    val siteId: Int,
    val partnerIdentifier: String?,
    val customer: CustomerInfoData?,
    val pickupWindow: PickupWindowData?,
    val pickupType: String?,
    val state: String?,
)

data class ClaimOrderRequest(val data: ClaimOrderRequestData)

data class ClaimOrderRequestData(val customer: CustomerInfoData?, val pickupType: String?)

data class UpdateOrderRequest(val data: UpdateOrderRequestData)

data class UpdateOrderRequestData(
    val state: String?,
    val customerState: String?,
    val spotIdentifier: String?,
    val pickupType: String?,
)

data class OrderEventRequest(val data: OrderEventRequestData)

/**
 * FlyBuyCore fills this from an OrderEventInfo: coordinates become strings through toString, and
 * accuracy is null when the location reports none.
 */
data class OrderEventRequestData(
    val orderId: Int,
    val eventType: String,
    val customerState: String?,
    val etaSeconds: Int?,
    val latitude: String?,
    val longitude: String?,
    val accuracy: Float?,
    val locationPermission: String?,
)
