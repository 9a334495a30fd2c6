/*
 * Suspending read access to stored sites, by id or all at once.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.sites

import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site

internal interface SiteRepository {
    suspend fun getSite(id: Int): Site?
    suspend fun getAllSites(): List<Site>
}
