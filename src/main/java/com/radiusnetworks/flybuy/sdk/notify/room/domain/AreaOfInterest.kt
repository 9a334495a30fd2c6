/*
 * Room row for the areas_of_interest table, keyed by id; the secondary constructor copies the id
 * and beaconMajor from the API model.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.domain

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.radiusnetworks.flybuy.api.model.NotifyAreaOfInterest

@Entity(tableName = "areas_of_interest")
class AreaOfInterest(
    @PrimaryKey
    val id: Int,
    val beaconMajor: Int
) {
    constructor (notifyAreaOfInterest: NotifyAreaOfInterest):
        this(
            id=notifyAreaOfInterest.id,
            beaconMajor=notifyAreaOfInterest.beaconMajor
        )
}
