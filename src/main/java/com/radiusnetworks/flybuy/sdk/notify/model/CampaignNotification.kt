/*
 * Title and message of a campaign notification, built directly or from the API model.
 */
package com.radiusnetworks.flybuy.sdk.notify.model

import com.radiusnetworks.flybuy.api.model.NotifyCampaignNotification

data class CampaignNotification(val title: String, val message: String) {
    /**
     * Copies both fields from the API notification.
     */
    constructor(notification: NotifyCampaignNotification) : this(notification.title, notification.message)
}
