package com.radiusnetworks.flybuy.sdk.data.location

/** The location permission the app holds: none, fine location while in use, or fine and background. */
enum class LocationPermissionState {
    DENIED,
    WHEN_IN_USE,
    ALWAYS;

    /** The form sent to the server in order events. */
    val value: String get() = name.lowercase()
}

fun LocationPermissionState.isLocationTrackingAllowed(): Boolean = this != LocationPermissionState.DENIED
