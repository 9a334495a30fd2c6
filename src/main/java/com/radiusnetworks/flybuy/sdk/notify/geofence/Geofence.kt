/*
 * Registers and removes enter geofences for campaigns targeted at geofence approach, one geofence
 * per campaign and site pair. createNotifications runs on the IO dispatcher, chooses campaigns by
 * their repeatability and recorded dates, and awaits addGeofence for each site that contains the
 * campaign. addGeofence builds a circular region, names it with a "campaignId:siteId" request ID,
 * and sends its transitions to one shared broadcast PendingIntent. removeGeofences rebuilds those
 * IDs from the sites that currently contain the campaign, so adding and removing must use the same
 * ID format.
 */
package com.radiusnetworks.flybuy.sdk.notify.geofence

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.logging.logv
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site
import com.radiusnetworks.flybuy.sdk.util.hasFineAndBackgroundLocationPermissions
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Registers an enter geofence for the given campaign and site.
 * Resumes with null on success or with the failure exception.
 */
suspend fun NotifyManager.addGeofence(campaign: Campaign, site: Site) = suspendCoroutine<Exception?> { continuation ->

    val geofenceLatitude = site.latitude.toDouble()
    val geofenceLongitude = site.longitude.toDouble()
    // The radius comes from the campaign's own value, then the config default, then 250 meters.
    // For example, a campaign value of null and no config gives 250f.
    val geofenceRadius = campaign.geofenceRadiusMeters
        ?.toFloat()
        ?: config?.defaultGeofenceRadiusMeters
        ?: 250f
    val circularRegion = CircularRegion(geofenceLatitude, geofenceLongitude, geofenceRadius)

    logd(verbose = true, message = "Adding geofence for campaign ${campaign.id}: " +
            "siteId=${site.id} lat=${circularRegion.latitude}, long=${circularRegion.longitude}, " +
            "rad=${circularRegion.radius}"
    )
    // The request ID for campaign 12 at site 7 is "12:7". Only enter transitions are reported, and
    // the geofence never expires.
    val geofence = Geofence.Builder()
        .setRequestId(geofenceRequestId(campaign.id, site.id))
        .setCircularRegion(
            circularRegion.latitude,
            circularRegion.longitude,
            circularRegion.radius
        )
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .build()
    // With INITIAL_TRIGGER_ENTER, an enter event fires right away if the device is already inside
    // the region when it is registered.
    val geofencingRequest = GeofencingRequest.Builder()
        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        .addGeofence(geofence)
        .build()

    // Every geofence shares this one PendingIntent, so the broadcast receiver tells them apart by
    // request ID.
    val pendingIntent = geofencePendingIntent()
    val geofencingClient = LocationServices.getGeofencingClient(applicationContext)
    // The coroutine stays suspended until one listener resumes it: with null on success, or with
    // the exception on failure.
    geofencingClient.addGeofences(geofencingRequest, pendingIntent).apply {
        addOnSuccessListener {
            logd(verbose = false, message = "Geofence added: ${geofence.requestId}")
            continuation.resume(null)
        }
        addOnFailureListener {
            loge(verbose = false, e = it)
            continuation.resume(it)
        }
    }
}

/**
 * The removal code depends on this format, so changing it means geofences added under the old
 * format can no longer be removed.
 */
private fun NotifyManager.geofenceRequestId(campaignId: Int, siteId: Int): String {
    return "$campaignId:$siteId"
}


private fun onGeofencesRemoved(result: Task<Void>, campaignId: Int, code: Void?) {
    result.logd(verbose = true, message = "Geofence removed for campaignId: $campaignId")
}

private fun onGeofenceRemoveFailed(result: Task<Void>, exception: Exception) {
    result.loge(verbose = true, e = exception)
}

/**
 * Removes the geofences of every stored campaign whose targeting type is geofence_approach.
 */
fun NotifyManager.removeApproachGeofences() {
    notifyOperation.getAllCampaigns()
        .filter { it.targetingType == NotifyCampaignTargetingType.geofence_approach }
        .forEach { removeGeofences(it.id) }
}

fun NotifyManager.removeGeofences(campaignId: Int) {
    // Without fine and background location permission, the method returns without a call or a log.
    if (!applicationContext.hasFineAndBackgroundLocationPermissions()) {
        return
    }

    val geofencingClient = LocationServices.getGeofencingClient(applicationContext)
    // The IDs come from the sites that currently contain the campaign, so they match only
    // geofences that were added for those same sites.
    val requestIds = requestIdsForCampaign(campaignId)
    // When no site contains the campaign, the call to the geofencing client is skipped.
    if (requestIds.isEmpty()) {
        return
    }
    geofencingClient.removeGeofences(requestIds).apply {
        addOnSuccessListener { onGeofencesRemoved(this, campaignId, it) }
        addOnFailureListener { onGeofenceRemoveFailed(this, it) }
    }
}

private fun NotifyManager.requestIdsForCampaign(campaignId: Int): List<String> {
    return notifyOperation.getSitesContaining(campaignId)
        .map { geofenceRequestId(campaignId, it.id) }
}

/**
 * With permission, the work is launched on the IO dispatcher. Each addGeofence call suspends until
 * it finishes, so sites are registered one at a time. A failure comes back as a return value, and
 * the loop goes on to the next site.
 */
fun NotifyManager.createNotifications() {
    if (applicationContext.hasFineAndBackgroundLocationPermissions()) {
        CoroutineScope(Dispatchers.IO).launch {
            notifyOperation.getGeofenceApproachCampaigns()
                .forEach { campaign ->
                    when (campaign.repeatability) {
                        // Daily campaigns are re-registered unless the campaign is already dated
                        // today.
                        NotifyRepeatability.daily -> {
                            if (!notifyOperation.isCampaignDatedToday(campaign.id)) {
                                notifyOperation.getSitesContaining(campaign.id)
                                    .forEach { addGeofence(campaign, it) }
                            }
                        }
                        // Once campaigns are registered only while no timestamp has been recorded
                        // for them.
                        NotifyRepeatability.once -> {
                            if (notifyOperation.getCampaignTimestamp(campaign.id) == null) {
                                notifyOperation.getSitesContaining(campaign.id)
                                    .forEach { addGeofence(campaign, it) }
                            }
                        }
                    }
                }
        }
    }

    // This line logs whether or not permission was granted, and it does not wait for the launched
    // work to finish.
    logv(verbose = true, message = "createNotifications called")
}

fun NotifyManager.geofencePendingIntent(): PendingIntent {
    val intent = Intent(applicationContext, GeofenceBroadcastReceiver::class.java).apply {
        action = NotifyManager.ACTION_GEOFENCE_CAMPAIGN_EVENT
    }
    // Android 12 (API 31) and later require an explicit mutability flag
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        // The location service adds geofence event data to the intent, so the intent must be
        // mutable where the platform requires an explicit flag.
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    else
        PendingIntent.FLAG_UPDATE_CURRENT
    // The request code and action are fixed, so each call returns the same PendingIntent, updated
    // in place.
    return PendingIntent.getBroadcast(
        applicationContext,
        NotifyManager.PENDING_INTENT_CAMPAIGN_GEOFENCE_REQUEST_CODE,
        intent,
        flags
    )
}
