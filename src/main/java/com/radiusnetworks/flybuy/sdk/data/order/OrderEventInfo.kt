package com.radiusnetworks.flybuy.sdk.data.order

import android.location.Location
import com.radiusnetworks.flybuy.sdk.data.location.LocationPermissionState

enum class OrderEventType {
    PERMISSION_UPDATE,
    LOCATION_UPDATE;

    /** The form sent to the server. */
    val value: String get() = name.lowercase()
}

/** One order event: what happened to which order, with the permission, customer state, ETA and location known then. */
data class OrderEventInfo(
    val orderId: Int,
    val eventType: OrderEventType,
    val permState: LocationPermissionState? = null,
    val customerState: String? = null,
    val etaSeconds: Int? = null,
    val location: Location? = null
)
