package com.radiusnetworks.flybuy.sdk.notify.room.domain

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.Instant

@Entity(tableName = "trigger_events")
class TriggerEvent(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val campaignId: Int,
    val lastTriggeredAt: Instant
)
