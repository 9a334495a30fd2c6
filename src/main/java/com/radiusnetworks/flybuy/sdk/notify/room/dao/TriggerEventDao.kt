/*
 * Stores and reads each campaign's last trigger time in the trigger_events table through Room.
 * upsertLastTriggered is the entry point that combines the other queries: it reads the newest row
 * for the campaign, then updates, deletes or inserts depending on whether a row exists and whether
 * a new time was given. Its steps run as separate suspending calls, not in one transaction.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.radiusnetworks.flybuy.sdk.notify.room.domain.TriggerEvent
import org.threeten.bp.Instant

@Dao
interface TriggerEventDao {
    /**
     * Returns a list holding at most one row: the campaign's row with the latest lastTriggeredAt,
     * or an empty list when the campaign has none.
     */
    @Query("""
        SELECT * FROM trigger_events 
        WHERE campaignId = :campaignId
        ORDER BY lastTriggeredAt DESC
        LIMIT 1
    """)
    suspend fun getTriggerEventsForCampaign(campaignId: Int): List<TriggerEvent>

    @Insert
    suspend fun insertTriggerEvent(triggerEvent: TriggerEvent): Long

    /**
     * Updates every row for the campaign, not only the newest one.
     */
    @Query("""UPDATE trigger_events SET lastTriggeredAt = :lastTriggeredAt WHERE campaignId = :campaignId""")
    suspend fun updateLastTriggered(campaignId: Int, lastTriggeredAt: Instant)

    @Query("""delete from trigger_events where id in (:ids)""")
    suspend fun deleteTriggerEventsByIds(ids: List<Int>)

    @Query("""delete from trigger_events where campaignId not in (:campaignIds)""")
    suspend fun deleteTriggerEventsNotForCampaigns(campaignIds: List<Int>)

    @Query("""delete from trigger_events where campaignId = :campaignId""")
    suspend fun deleteTriggerEventsForCampaign(campaignId: Int)

    @Query("""delete from trigger_events""")
    suspend fun deleteAllTriggerEvents()

    /**
     * With a row present, a non-null time overwrites it and null removes it. With no row, a
     * non-null time inserts one and null does nothing. For example, campaign 7 with no row and a
     * given time gets one new row. A second call then finds that row and updates it instead.
     */
    suspend fun upsertLastTriggered(campaignId: Int, lastTriggeredAt: Instant?) {
        val lastTriggeredEvent = getTriggerEventsForCampaign(campaignId).firstOrNull()
        if (lastTriggeredEvent != null) {
            if (lastTriggeredAt != null) {
                updateLastTriggered(campaignId, lastTriggeredAt)
            } else {
                deleteTriggerEventsForCampaign(campaignId)
            }
        } else {
            if (lastTriggeredAt != null) {
                insertTriggerEvent(
                    TriggerEvent(
                        campaignId = campaignId,
                        lastTriggeredAt = lastTriggeredAt
                    )
               )
            }
        }
    }
}
