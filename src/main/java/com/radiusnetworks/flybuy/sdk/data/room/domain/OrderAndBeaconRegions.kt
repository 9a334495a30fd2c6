package com.radiusnetworks.flybuy.sdk.data.room.domain

import androidx.room.Embedded
import androidx.room.Relation

/** An order with its beacon regions (an empty list when it has none). */
class OrderAndBeaconRegions {
    @JvmField
    @Embedded
    var order: Order? = null

    @Relation(parentColumn = "id", entityColumn = "order_id")
    var beaconRegions: List<BeaconRegion> = emptyList()
}
