/*
 * Describes the app config one fetch returns: an App inside a data envelope, with limits and radii
 * for notify sites and geofences, a beacon UUID, ETA cache timing and a pickup location filter.
 * Nearly all fields are nullable.
 */
package com.radiusnetworks.flybuy.api.model

// JSON bodies of the app config call. Keys are the property names.

data class AppResponse(val data: App?)

data class App(
    val id: Int?,
    val name: String?,
    val notifyMaxSites: Long?,
    val notifySiteSearchRadiusMeters: Float?,
    val notifyGeofenceRadiusMeters: Float?,
    val notifyBeaconUuid: String?,
    val notifyAnalyticsEventLimit: Int?,
    val etaMinimumCacheIntervalSeconds: Int?,
    val etaCacheFilterSecondsMultiplier: Double?,
    val googleMapsApiKey: String?,
    val androidPickupLocationFilter: AndroidPickupLocationFilter?,
)

data class AndroidPickupLocationFilter(
    val proximityToSite: Int,
    val intervalSeconds: Float?,
    val priority: String?,
    val smallestDisplacement: Float?,
)
