/*
 * Models the notify feature: campaigns to show as notifications, the sites and beacon areas tied
 * to them, and the batch of events sent back. A campaign carries an optional interestAreaId, and
 * the campaigns response's included block lists areas by id with a beacon major. A site lists
 * campaign ids and an optional beacon minor.
 */
package com.radiusnetworks.flybuy.api.model

// JSON bodies of the notify calls. Keys are the property names; enum constants travel by name.

data class GetNotifyCampaignsResponse(
    val minSyncIntervalSeconds: Long,
    val data: List<NotifyCampaign>?,
    val included: NotifyIncluded?,
)

data class NotifyIncluded(val interestAreas: List<NotifyAreaOfInterest>?)

data class NotifyCampaign(
    val id: Int,
    val interestAreaId: Int?,
    val targetingType: NotifyCampaignTargetingType,
    val startDay: String,
    val endDay: String,
    val repeatability: NotifyRepeatability,
    val geofenceRadiusMeters: Int?,
    val content: NotifyCampaignContent,
    val deferOnPickup: Boolean,
)

/** metadata is a JSON object sent as a string. */
data class NotifyCampaignContent(
    val notification: NotifyCampaignNotification,
    val deepLinkUrl: String?,
    val metadata: String?,
)

data class NotifyCampaignNotification(val title: String, val message: String)

/**
 * The lowercase constant names must match the wire text exactly because constants travel by name,
 * so renaming one stops that value from parsing.
 */
@Suppress("EnumEntryName")
enum class NotifyCampaignTargetingType { beacon_site, beacon_area_of_interest, geofence_approach }

@Suppress("EnumEntryName")
enum class NotifyRepeatability { daily, once }

data class NotifyAreaOfInterest(val id: Int, val beaconMajor: Int)

data class GetNotifySitesResponse(val data: List<NotifySite>?)

/**
 * Distance and coordinates arrive as text, so a reader must parse them before doing any
 * arithmetic.
 */
data class NotifySite(
    val id: Int,
    val distanceMeters: String,
    val latitude: String,
    val longitude: String,
    val campaignIds: List<Int>,
    val beaconMinor: Int?,
)

data class NotifyEventRequest(val data: NotifyEventData)

data class NotifyEventData(val appInstanceId: String, val events: List<NotifyEvent>)

data class NotifyEvent(
    val guid: String,
    val name: String,
    val occurredAt: String,
    val campaignId: Int,
    val params: Map<String, String>,
)
