package com.radiusnetworks.flybuy.sdk.data.room.domain

import android.location.Location
import androidx.room.Embedded
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion

/** A pickup site. The API sends [latitude] and [longitude] as text. */
data class Site(
    val id: Int,
    val name: String?,
    val phone: String?,
    val streetAddress: String?,
    val fullAddress: String?,
    val locality: String?,
    val region: String?,
    val country: String?,
    val postalCode: String?,
    val latitude: String?,
    val longitude: String?,
    val coverPhotoUrl: String?,
    val iconUrl: String?,
    val instructions: String?,
    val description: String?,
    val partnerIdentifier: String?,
    @Embedded(prefix = "geofence_") val geofence: CircularRegion?,
    val wrongSiteArrivalRadius: Double,
    val operationalStatus: String?,
    val prearrivalSeconds: Int
) {
    /** The site's position, or null when a coordinate is missing or not a number. */
    val location: Location?
        get() {
            val lat = latitude?.toDoubleOrNull() ?: return null
            val lon = longitude?.toDoubleOrNull() ?: return null
            return Location("flybuy").apply { latitude = lat; longitude = lon }
        }
}
