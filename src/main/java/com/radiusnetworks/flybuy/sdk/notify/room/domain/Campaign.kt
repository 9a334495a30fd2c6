/*
 * Room row for the campaigns table. It is built from the API campaign by copying its fields one
 * for one. Content is converted through CampaignContent.fromContent, and isDeferred is the only
 * mutable column.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.domain

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.radiusnetworks.flybuy.api.model.NotifyCampaign
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent

@Entity(tableName = "campaigns")
class Campaign(
    @PrimaryKey
    val id: Int,
    val interestAreaId: Int?,
    val targetingType: NotifyCampaignTargetingType,
    val startDay: String,
    val endDay: String,
    val repeatability: NotifyRepeatability,
    val geofenceRadiusMeters: Int?,
    val content: CampaignContent,
    val deferOnPickup: Boolean,
    var isDeferred: Boolean,
) {
    /**
     * isDeferred always starts as false here, whatever was stored before. Other code has to set it
     * after construction.
     */
    constructor (campaign: NotifyCampaign) :
        this(
            id=campaign.id,
            interestAreaId=campaign.interestAreaId,
            targetingType=campaign.targetingType,
            startDay=campaign.startDay,
            endDay=campaign.endDay,
            repeatability=campaign.repeatability,
            geofenceRadiusMeters=campaign.geofenceRadiusMeters,
            content=CampaignContent.fromContent(campaign.content),
            deferOnPickup=campaign.deferOnPickup,
            isDeferred=false,
        )

}
