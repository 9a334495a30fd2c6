/*
 * Fetches notify campaigns from the API and, on success, replaces the stored campaigns and areas
 * of interest with the response contents. The success handler saves the server's minimum sync
 * interval, clears both tables, then writes the new campaigns and interest areas. executeApi is
 * given the request, a mapper to the body's data, this handler and the caller's callback.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.campaign

import android.content.Context

import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.model.GetNotifyCampaignsResponse
import com.radiusnetworks.flybuy.api.model.NotifyCampaign
import com.radiusnetworks.flybuy.api.network.common.ApiResponse
import com.radiusnetworks.flybuy.api.network.common.ApiSuccessResponse
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.executeApi
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.AreaOfInterest
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.util.setMinRequestIntervalSeconds

import kotlinx.coroutines.runBlocking

/**
 * Stores campaigns and areas of interest in the NotifyDatabase
 */
internal class CampaignRemoteDataSource(private val applicationContext: Context) : CampaignSource {
    /**
     * The callback is optional; its parameters allow either a campaign list or an SdkError.
     */
    override fun fetchCampaigns(callback: ((List<NotifyCampaign>?, SdkError?) -> Unit)?) {
        val handleResponse: (ApiResponse<GetNotifyCampaignsResponse>) -> Unit = { response ->
            runBlocking {
                when (response) {
                    is ApiSuccessResponse -> {
                        applicationContext.setMinRequestIntervalSeconds(response.body.minSyncIntervalSeconds)
                        val db = NotifyDatabase.getInstance(applicationContext)
                        // Both tables are cleared first, so a null data or interestAreas list
                        // leaves that table empty rather than keeping old rows.
                        db.campaignDao().deleteAll()
                        db.areaOfInterestDao().deleteAll()
                        response.body.data?.let { data ->
                            db.campaignDao().replaceAll(*data.map(::Campaign).toTypedArray())
                        }
                        response.body.included?.interestAreas?.let { interestAreas ->
                            db.areaOfInterestDao().upsert(*interestAreas.map(::AreaOfInterest).toTypedArray())
                        }
                    }

                    else -> {}
                }
            }
        }

        executeApi(applicationContext, { FlyBuyApi.getNotifyCampaigns() }, { it.data }, handleResponse, callback)
    }
}
