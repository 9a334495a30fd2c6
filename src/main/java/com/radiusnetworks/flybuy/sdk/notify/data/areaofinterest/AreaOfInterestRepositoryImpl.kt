/*
 * Looks up a single area of interest by id through the notify database's area-of-interest DAO and
 * returns the nullable result.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.areaofinterest

import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.AreaOfInterest

internal class AreaOfInterestRepositoryImpl(
    private val database: NotifyDatabase
) : AreaOfInterestRepository {
    override suspend fun getAreaOfInterest(id: Int): AreaOfInterest? {
        return database.areaOfInterestDao().findById(id)
    }
}
