/*
 * Picks the order whose site is nearest a location in one linear scan, recomputing the current
 * best's distance on each pass.
 */
package com.radiusnetworks.flybuy.sdk.pickup.extensions

import android.location.Location
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order

internal fun List<Order>.findClosestOrder(toLocation: Location): Order? {
    var closestOrder: Order? = null
    for (potentialOrder in this) {
        val potentialDistance = potentialOrder.site.location?.distanceTo(toLocation)
        val distance = closestOrder?.site?.location?.distanceTo(toLocation)

        // Orders without a site location are skipped, so an empty or all-unlocated list gives
        // null.
        if (distance == null) {
            if (potentialDistance != null) {
                closestOrder = potentialOrder
            }
            continue
        }

        // Strict less-than keeps the earlier order on ties.
        if (potentialDistance != null && potentialDistance < distance) {
            closestOrder = potentialOrder
        }
    }
    return closestOrder
}
