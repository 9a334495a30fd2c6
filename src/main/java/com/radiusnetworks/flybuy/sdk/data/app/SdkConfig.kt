package com.radiusnetworks.flybuy.sdk.data.app

import com.radiusnetworks.flybuy.api.model.App
import com.radiusnetworks.flybuy.sdk.data.notify.NotifyConfig
import java.util.UUID

/** The SDK settings taken from the app config. */
data class SdkConfig(val notifyConfig: NotifyConfig?, val etaConfig: ETAConfig?)

data class ETAConfig(
    val minimumETACacheInterval: Int?,
    val cacheFilterETASecondsMultiplier: Double?
)

/**
 * Notify settings exist when the config has a site search radius; ETA settings when it has a Maps
 * API key.
 */
fun App.toSdkConfig(): SdkConfig = SdkConfig(
    notifyConfig = notifySiteSearchRadiusMeters?.let { radius ->
        NotifyConfig(
            defaultSiteSearchRadiusMeters = radius,
            defaultGeofenceRadiusMeters = notifyGeofenceRadiusMeters,
            beaconUUID = notifyBeaconUuid?.let { runCatching { UUID.fromString(it) }.getOrNull() },
            analyticsEventLimit = notifyAnalyticsEventLimit
        )
    },
    etaConfig = googleMapsApiKey?.let {
        ETAConfig(etaMinimumCacheIntervalSeconds, etaCacheFilterSecondsMultiplier)
    }
)
