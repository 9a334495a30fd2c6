package com.radiusnetworks.flybuy.sdk.notify.data.areaofinterest

import com.radiusnetworks.flybuy.sdk.notify.room.domain.AreaOfInterest

internal interface AreaOfInterestRepository {
    /** Null when no stored area has this id. */
    suspend fun getAreaOfInterest(id: Int): AreaOfInterest?
}
