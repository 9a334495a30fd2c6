package com.radiusnetworks.flybuy.sdk.notify.room.domain

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.radiusnetworks.flybuy.sdk.notify.model.NotificationEventType
import org.threeten.bp.OffsetDateTime

/**
 * The guid is the primary key, so saving a duplicate guid conflicts. params and occurredAt are
 * stored through [com.radiusnetworks.flybuy.sdk.notify.room.NotifyTypeConverters].
 */
@Entity(tableName = "events")
class Event(@PrimaryKey val guid: String,
            val name: NotificationEventType,
            val occurredAt: OffsetDateTime,
            val campaignId: Int,
            val params: Map<String, String>)
