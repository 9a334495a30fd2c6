/*
 * Fetches sites near a coordinate from the server and mirrors them into the local database.
 * findSites hands executeApi the network call, a mapper that turns the response into Site objects
 * for the callback, and a block that rewrites the stored site table on a successful response.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.sites

import android.content.Context
import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.model.GetNotifySitesResponse
import com.radiusnetworks.flybuy.api.network.common.ApiSuccessResponse
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.executeApi
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site
import kotlinx.coroutines.runBlocking

internal class SiteSyncerImpl(private val applicationContext: Context) : SiteLocator {

    override fun findSites(
        latitude: Double,
        longitude: Double,
        radiusMeters: Float,
        callback: (List<Site>?, SdkError?) -> Unit
    ) {
        executeApi(
            applicationContext,
            { FlyBuyApi.getNotifySites(latitude, longitude, radiusMeters) },
            SiteMapper,
            {
                // Replace the stored sites with the ones returned by the server
                runBlocking {
                    // runBlocking holds the calling thread until the delete and insert finish, and
                    // a non-success response leaves the stored sites untouched.
                    if (it is ApiSuccessResponse) {
                        val database = NotifyDatabase.getInstance(applicationContext)
                        // Deleting first means a successful response with null data leaves the
                        // table empty rather than keeping the old sites.
                        database.siteDao().deleteAll()
                        it.body.data?.let {
                            database.siteDao().replaceAll(*it.map { Site(it) }.toTypedArray())
                        }
                    }
                }
            },
            callback
        )
    }

    private object SiteMapper : (GetNotifySitesResponse) -> List<Site>? {
        override fun invoke(input: GetNotifySitesResponse): List<Site>? =
            input.data?.map {
                Site(it)
            }
    }
}
