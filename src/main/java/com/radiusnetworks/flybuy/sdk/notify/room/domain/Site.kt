/*
 * Room row for the sites table, filled from the API site by the secondary constructor. campaignIds
 * and the nullable beaconMinor are copied as they come.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.domain

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.radiusnetworks.flybuy.api.model.NotifySite

@Entity(tableName = "sites")
class Site(
    @PrimaryKey val id: Int,
    val distanceMeters: Float,
    val latitude: String,
    val longitude: String,
    val campaignIds: List<Int>,
    val beaconMinor: Int?
) {
    /**
     * distanceMeters arrives as a string. If it does not parse, for example "abc", it becomes
     * Float.MAX_VALUE rather than failing, so any distance comparison treats the site as too far
     * away.
     */
    constructor (site: NotifySite):
            this(
                id=site.id,
                distanceMeters=site.distanceMeters.toFloatOrNull() ?: Float.MAX_VALUE,
                latitude=site.latitude,
                longitude=site.longitude,
                campaignIds=site.campaignIds,
                beaconMinor=site.beaconMinor
            )

}
