package com.radiusnetworks.flybuy.sdk.data.room.domain

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/** A beacon region of an order; a null major or minor matches any value. */
@Entity(tableName = "beacon_regions")
data class BeaconRegion(
    val uuid: UUID,
    val major: Int?,
    val minor: Int?,
    @ColumnInfo(name = "order_id") val orderId: Int
) {
    /** 0 until the database assigns one. */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
