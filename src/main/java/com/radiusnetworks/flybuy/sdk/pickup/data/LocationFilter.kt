package com.radiusnetworks.flybuy.sdk.pickup.data

/**
 * Details for tuning location accuracy and tracking settings.
 */
internal data class LocationFilter(
    val proximityToSite: Int,
    val intervalSeconds: Float,
    val priority: Int,
    val smallestDisplacement: Float
)
