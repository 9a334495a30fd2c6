package com.radiusnetworks.flybuy.sdk.notify.data.error

/**
 * Errors that Notify finds locally, each with its own negative [code].
 */
enum class NotifyErrorType(val code: Int, val description: String) {
    NOT_ENABLED(-101, "Notify is not enabled in the app config"),
    NO_LOCATION_PERMISSION(-102, "Fine and background location permissions are required"),
    LOCATION_UNAVAILABLE(-103, "No device location is available"),
    REACHED_THE_MAXIMUM_NUMBER_OF_SITES(-104, "More sites than the configured maximum"),
}
