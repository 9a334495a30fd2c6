/*
 * Implements site reads by forwarding each call straight to the site DAO of the given notify
 * database, with no caching or mapping.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.sites

import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site

internal class SiteRepositoryImpl(
    private val db: NotifyDatabase,
) : SiteRepository {

    override suspend fun getSite(id: Int): Site? = db.siteDao().findById(id)

    override suspend fun getAllSites(): List<Site> = db.siteDao().getAll()
}
