/*
 * Supplies fallback tracking settings and converts server pickup filters into LocationFilter
 * values that the SDK uses.
 */
package com.radiusnetworks.flybuy.sdk.pickup.data

import com.google.android.gms.location.Priority
import com.radiusnetworks.flybuy.api.model.AndroidPickupLocationFilter

// Manages [LocationFilter] data.

private val DEFAULT = LocationFilter(
    proximityToSite = 250,
    intervalSeconds = 1f,
    priority = Priority.PRIORITY_HIGH_ACCURACY,
    smallestDisplacement = 3f
)

internal fun getDefault() = DEFAULT

/**
 * Returns null if the interval, the priority or the smallest displacement is missing;
 * proximityToSite needs no null check.
 */
internal fun AndroidPickupLocationFilter.toLocationFilter(): LocationFilter? =
    if (this.intervalSeconds == null ||
        this.priority == null ||
        this.smallestDisplacement == null
    ) {
        null
    } else {
        // A priority string that is not listed, such as a misspelt one, falls back to
        // PRIORITY_HIGH_ACCURACY.
        LocationFilter(
            proximityToSite = if (this.proximityToSite < 0) {
                Int.MAX_VALUE
            } else {
                this.proximityToSite
            },
            intervalSeconds = this.intervalSeconds,
            priority = when (priority) {
                "high_accuracy" -> Priority.PRIORITY_HIGH_ACCURACY
                "no_power" -> Priority.PRIORITY_NO_POWER
                "low_power" -> Priority.PRIORITY_LOW_POWER
                "balanced_power_accuracy" -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
                else -> Priority.PRIORITY_HIGH_ACCURACY
            },
            smallestDisplacement = this.smallestDisplacement
        )
    }
