package com.radiusnetworks.flybuy.sdk.notify.data.campaign

import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import org.threeten.bp.Instant

/**
 * Campaigns stored locally and the time each was last shown.
 */
internal interface CampaignRepository {
    suspend fun getCampaign(campaignId: Int): Campaign?
    suspend fun getAllCampaigns(): List<Campaign>
    suspend fun getTimestamp(campaignId: Int): Instant?
    suspend fun setTimestamp(campaignId: Int, instant: Instant)
    suspend fun reloadCampaigns()
    /** Defers every campaign that defers on pickup. */
    suspend fun purgeCampaigns()
    /** Drops the stored campaigns and their trigger history. */
    suspend fun clearCampaigns()
}
