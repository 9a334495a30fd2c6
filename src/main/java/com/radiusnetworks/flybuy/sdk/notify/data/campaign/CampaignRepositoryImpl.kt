/*
 * Keeps campaigns and their last-trigger times in the notify database, split between the campaign
 * DAO and the trigger event DAO. Timestamps are stored as trigger events per campaign id.
 * purgeCampaigns calls only the campaign DAO, while clearCampaigns also deletes every trigger
 * event.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.campaign

import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import org.threeten.bp.Instant

internal class CampaignRepositoryImpl(
    private val database: NotifyDatabase
) : CampaignRepository {
    override suspend fun getCampaign(campaignId: Int): Campaign? {
        return database.campaignDao().findById(campaignId)
    }

    override suspend fun setTimestamp(campaignId: Int, instant: Instant) {
        database.triggerEventDao().upsertLastTriggered(campaignId, instant)
    }

    override suspend fun purgeCampaigns() {
        database.campaignDao().clearAll()
    }

    override suspend fun getAllCampaigns(): List<Campaign> {
        return database.campaignDao().getAll()
    }

    override suspend fun getTimestamp(campaignId: Int): Instant? {
        val triggerEvents = database.triggerEventDao().getTriggerEventsForCampaign(campaignId)

        // Only the first event returned is used, and a campaign with no events gives null.
        return triggerEvents.firstOrNull()?.lastTriggeredAt
    }

    override suspend fun reloadCampaigns() {
        val currentCampaigns = database.campaignDao().getAll()
        // For example, with stored campaigns 3 and 7, their events are kept while events for
        // campaign 5 are deleted.
        val currentCampaignIds = currentCampaigns.map { it.id }

        // Keeps the trigger history of the current campaigns only.
        database.triggerEventDao().deleteTriggerEventsNotForCampaigns(currentCampaignIds)
    }

    override suspend fun clearCampaigns() {
        database.campaignDao().deleteAll()
        database.triggerEventDao().deleteAllTriggerEvents()
    }
}
