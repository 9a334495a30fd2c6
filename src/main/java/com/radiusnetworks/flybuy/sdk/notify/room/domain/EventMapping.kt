/*
 * Converts a stored Event into the API's NotifyEvent. The enum becomes its constant name, and
 * occurredAt becomes its ISO-8601 string with offset.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.domain

import com.radiusnetworks.flybuy.api.model.NotifyEvent

fun Event.toNotifyEvent() = NotifyEvent(
    guid = guid,
    name = name.name,
    occurredAt = occurredAt.toString(),
    campaignId = campaignId,
    params = params
)
