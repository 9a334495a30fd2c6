/*
 * Registers Play Services geofences for FlyBuy sites and sends their entry events to
 * GeofenceBroadcastReceiver. Both public add paths first check fine and background location
 * permission, then call clear, and only then register geofences. Each geofence is added by a
 * suspend helper that waits for the Task listeners and returns the failure instead of throwing.
 * Removal rebuilds the shared PendingIntent with no extras and removes everything registered with
 * it. Small helpers turn a received intent back into NotificationInfo, map status codes to
 * messages and spot FlyBuy-sourced intents.
 */
package com.radiusnetworks.flybuy.sdk.notify.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.toSdkError
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.notify.NotificationInfo
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.R
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyError
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyErrorType
import com.radiusnetworks.flybuy.sdk.util.hasFineAndBackgroundLocationPermissions
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * parseNotificationInfo reads the extras only from intents carrying this action, so it ties
 * received intents to ones built here.
 */
private const val ACTION_GEOFENCE_EVENT = "com.radiusnetworks.flybuy.sdk.notify.ACTION_GEOFENCE_EVENT"
/**
 * With several sites, the shared PendingIntent keeps only the site id from the latest call.
 */
private const val EXTRA_NOTIFY_SITE_ID = "extra_notify_site_id"
private const val EXTRA_NOTIFICATION_INFO = "EXTRA_NOTIFICATION_INFO"

/**
 * A fixed request code with a fixed action and component makes every call share one PendingIntent, and
 * FLAG_UPDATE_CURRENT replaces its extras with the ones from the latest call.
 */
fun Context.createPendingIntent(siteId: String?, info: NotificationInfo?): PendingIntent {
    val geofenceIntent = Intent(this, GeofenceBroadcastReceiver::class.java)
    geofenceIntent.action = ACTION_GEOFENCE_EVENT
    siteId?.let { geofenceIntent.putExtra(EXTRA_NOTIFY_SITE_ID, it) }
    // The info travels as a Gson JSON string, and parseNotificationInfo reverses it.
    info?.let { geofenceIntent.putExtra(EXTRA_NOTIFICATION_INFO, Gson().toJson(info)) }

    // From API 31 a mutability flag is required, and FLAG_MUTABLE lets Play Services add the
    // geofencing event data to the delivered intent.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.getBroadcast(
            this,
            NotifyManager.PENDING_INTENT_GEOFENCE_REQUEST_CODE,
            geofenceIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    } else PendingIntent.getBroadcast(
        this,
        NotifyManager.PENDING_INTENT_GEOFENCE_REQUEST_CODE,
        geofenceIntent,
        PendingIntent.FLAG_UPDATE_CURRENT
    )
}

/**
 * Returns null for any other action, for malformed JSON, or when the extra is missing, since Gson
 * gives null for null input.
 */
fun Intent.parseNotificationInfo(): NotificationInfo? {
    return if (action == ACTION_GEOFENCE_EVENT) {
        try {
            Gson().fromJson(getStringExtra(EXTRA_NOTIFICATION_INFO), NotificationInfo::class.java)
        } catch (e: Exception) {
            // bad parsing error
            null
        }
    } else null
}

// Resumes with null on success or with the failure's exception
private suspend fun addSiteGeofence(
    manager: NotifyManager,
    siteId: Int,
    region: CircularRegion,
    info: NotificationInfo?
): Exception? = suspendCoroutine { continuation ->
    manager.logd(false, "Adding geofence for site $siteId: lat=${region.latitude}, long=${region.longitude}, rad=${region.radius}")

    // The request id is the site id as text, so a triggered geofence can be matched to its site,
    // for example site 42 gives "42".
    val geofence = Geofence.Builder()
        .setRequestId(siteId.toString())
        .setCircularRegion(
            region.latitude,
            region.longitude,
            region.radius
        )
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .build()

    // INITIAL_TRIGGER_ENTER fires at once if the device is already inside the circle at
    // registration.
    val geofencingRequest = GeofencingRequest.Builder()
        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        .addGeofence(geofence)
        .build()

    val geofenceIntent = manager.applicationContext.createPendingIntent(siteId.toString(), info)

    val geofencingClient = LocationServices
        .getGeofencingClient(manager.applicationContext)

    // Exactly one listener runs for the Task, so the continuation resumes only once.
    geofencingClient.addGeofences(geofencingRequest, geofenceIntent).apply {
        addOnSuccessListener {
            logd(false, "Geofence added: ${geofence.requestId}")
            continuation.resume(null)
        }
        addOnFailureListener { e ->
            loge(false, e)
            continuation.resume(e)
        }
    }
}

/**
 * Only these three codes get specific text, and any other code, success included, gets the
 * unknown-error message.
 */
fun getGeofenceErrorMessage(context: Context, errorCode: Int): String {
    return with(context) {
        when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> resources.getString(R.string.error_flybuy_geofence_not_available)
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> resources.getString(R.string.error_flybuy_geofence_too_many_geofences)
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> resources.getString(R.string.error_flybuy_geofence_too_many_pending_intents)
            else -> resources.getString(R.string.error_flybuy_unknown_geofence_error)
        }
    }
}

// fetch the sites around the region and add geofences for them
internal fun NotifyManager.addGeofencesForRegion(
    region: CircularRegion,
    info: NotificationInfo,
    callback: (List<Site>?, SdkError?) -> Unit
) {
    // The order is fixed: permission check, then clear, then fetch, then create, and the first
    // error ends the chain through the callback.
    checkLocationPermission { permissionError ->
        permissionError?.let {
            callback(null, it)
            return@checkLocationPermission
        }
        clear { error ->
            error?.let {
                callback(null, it)
                return@clear
            }
            FlyBuyCore.sites.fetch(
                region,
                1,
                maxSites
            ) { sites: List<Site>?, error: SdkError? ->
                if (error != null) {
                    // A fetch error still passes along whatever sites came back, while null sites
                    // with no error reports (null, null).
                    callback(sites, error)
                } else if (sites != null) {
                    createForSites(sites, info) { error ->
                        if (error != null) {
                            callback(null, error)
                        } else {
                            callback(sites, null)
                        }
                    }
                } else callback(sites, null)
            }
        }
    }
}

internal fun NotifyManager.addGeofencesForSites(sites: List<Site>, info: NotificationInfo, callback: (SdkError?) -> Unit) {
    // A list larger than maxSites is rejected before the permission check, and a list exactly
    // maxSites long is allowed.
    if (sites.size > maxSites) {
        callback(NotifyError(NotifyErrorType.REACHED_THE_MAXIMUM_NUMBER_OF_SITES))
        return
    }
    checkLocationPermission { permissionError ->
        permissionError?.let {
            callback(it)
            return@checkLocationPermission
        }
        clear {
            it?.let {
                callback(it)
                return@clear
            }

            // This runs in a new scope not tied to the caller, so the callback fires on an IO
            // thread. Sites are added one at a time, each waiting for the previous one, and sites
            // with no geofence are skipped.
            CoroutineScope(Dispatchers.IO).launch {
                sites.forEach { site ->
                    site.geofence?.let { geofence ->
                        // stop at the first failure and remove the geofences added so far
                        addSiteGeofence(this@addGeofencesForSites, site.id, geofence, info)?.toSdkError()
                            ?.let { error ->
                                callback(error)
                                // Clear runs with an empty callback, so its outcome is ignored
                                // because the first error has already been reported.
                                this@addGeofencesForSites.clear {}
                                return@launch
                            }
                    }
                }
                // This is reached only when no add failed, and it also runs for an empty list.
                callback(null)
            }
        }
    }
}

// Reports NO_LOCATION_PERMISSION unless fine and background location are granted
private fun NotifyManager.checkLocationPermission(callback: (SdkError?) -> Unit) {
    // The callback runs at once on the calling thread, so callers continue inside it.
    callback(
        if (!applicationContext.hasFineAndBackgroundLocationPermissions()) {
            NotifyError(NotifyErrorType.NO_LOCATION_PERMISSION)
        } else null
    )
}

internal fun NotifyManager.isFlyBuyNotification(intent: Intent): Boolean {
    // A missing source extra gives null and therefore false.
    return when (intent.getStringExtra(NotifyManager.INTENT_EXTRA_MESSAGE_SOURCE)) {
        NotifyManager.INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY -> true
        else -> false
    }
}

internal fun NotifyManager.removeSiteGeofences(callback: (SdkError?) -> Unit) {
    checkLocationPermission { permissionError ->
        permissionError?.let {
            callback(it)
            return@checkLocationPermission
        }
        // PendingIntent matching ignores extras, so this intent without extras matches the one
        // used for every add and removes all geofences registered with it.
        val geofenceIntent = applicationContext.createPendingIntent(null, null)
        val task = LocationServices.getGeofencingClient(applicationContext)
            .removeGeofences(geofenceIntent)
        // The Task reports either success or failure, so the callback is invoked once.
        task.addOnSuccessListener {
            task.logd(false, "Geofences removed")
            callback(null)
        }
        task.addOnFailureListener {
            task.loge(false, it)
            callback(it.toSdkError())
        }
    }
}
