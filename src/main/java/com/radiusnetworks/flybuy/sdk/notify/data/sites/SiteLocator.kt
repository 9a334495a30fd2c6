/*
 * Contract for finding sites within a radius of a coordinate, returning a list or error through a
 * callback.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.sites

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site

internal interface SiteLocator {
    fun findSites(
        latitude: Double,
        longitude: Double,
        radiusMeters: Float,
        callback: (List<Site>?, SdkError?) -> Unit,
    )
}
