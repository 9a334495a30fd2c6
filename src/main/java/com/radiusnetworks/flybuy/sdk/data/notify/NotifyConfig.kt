/*
 * Notify settings from the app config; only the site search radius is always present.
 */
package com.radiusnetworks.flybuy.sdk.data.notify

import java.util.UUID

data class NotifyConfig(
    val defaultSiteSearchRadiusMeters: Float,
    val defaultGeofenceRadiusMeters: Float?,
    val beaconUUID: UUID?,
    val analyticsEventLimit: Int?
)
