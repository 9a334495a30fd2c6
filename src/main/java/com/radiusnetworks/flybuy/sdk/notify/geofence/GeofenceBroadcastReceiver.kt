/*
 * Handles geofence broadcasts for two actions and ignores any other or missing action. Both paths
 * rebuild a GeofencingEvent from the intent, log and stop on an error, and act only on enter
 * transitions. The V1 path shows a notification from information carried in the intent. The
 * campaign path reads campaign and site ids from each triggering geofence's request id, uses the
 * campaign's repeatability to decide whether to notify, and then removes that campaign's geofences
 * through NotifyManager.
 */
package com.radiusnetworks.flybuy.sdk.notify.geofence

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.logging.logv
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.util.showNotification

/**
 * Listens for important geofence triggers and handles.
 */
internal class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an action is dropped before any parsing.
        when (intent.action ?: return) {

            NotifyManager.ACTION_GEOFENCE_V1_EVENT -> {
                val geofencingEvent = GeofencingEvent.fromIntent(intent)
                // An errored event is logged with its error message and otherwise ignored.
                if (geofencingEvent.hasError()) {
                    loge(
                        true,
                        getGeofenceErrorMessage(
                            context,
                            geofencingEvent.errorCode
                        )
                    )
                    return
                }

                // Any transition other than enter is ignored.
                when (geofencingEvent.geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> {
                        logv(true, "V1 Geofence entered!")
                        // When parsing returns null, the receiver returns without showing
                        // anything.
                        val notificationInfo =
                            intent.parseNotificationInfo() ?: return

                        // Send notification.
                        val notificationManager =
                            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // All sites share one PendingIntent whose site id extra is the last site's,
                        // so the entered site comes from the triggering geofence's request id. A
                        // missing one falls back to the extra, then to an empty string.
                        val v1SiteId =
                            geofencingEvent.triggeringGeofences.firstOrNull()?.requestId
                                ?: intent.getStringExtra(NotifyManager.INTENT_EXTRA_SITE_ID) ?: ""
                        notificationManager.showNotification(
                            context,
                            v1SiteId,
                            notificationInfo
                        )
                    }
                }
            }

            NotifyManager.ACTION_GEOFENCE_CAMPAIGN_EVENT -> {
                val geofencingEvent = GeofencingEvent.fromIntent(intent)
                if (geofencingEvent.hasError()) {
                    loge(true, getGeofenceErrorMessage(context, geofencingEvent.errorCode))
                    return
                }

                when (geofencingEvent.geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> {
                        logv(true, "Campaign Geofence entered!")
                        // Check each triggered geofence for campaign:site format
                        for (geofence in geofencingEvent.triggeringGeofences) {
                            // Request ids are expected as campaign:site, so "12:34" gives campaign
                            // 12 and site 34, while "12" or "a:34" yields a zero and is skipped
                            // below.
                            val parts = geofence.requestId.split(":")
                            val campaignId = parts.getOrNull(0)?.toIntOrNull() ?: 0
                            val siteId = parts.getOrNull(1)?.toIntOrNull() ?: 0

                            // Zero or negative ids, including parse failures, skip the geofence
                            // entirely, so its campaign's geofences are not removed either.
                            if (campaignId > 0 && siteId > 0) {
                                logv(true, "Campaign Geofence triggered for $campaignId: site=$siteId")
                                val notifyManager = NotifyManager.getInstance()
                                val notifyOperations = notifyManager.notifyOperation

                                val campaign = notifyOperations.getCampaign(campaignId)
                                // A daily campaign shows unless it is already dated today, and a
                                // once campaign shows only if it has no recorded timestamp. An
                                // unknown campaign or any other repeatability never shows.
                                val shouldShow = when (campaign?.repeatability) {
                                    NotifyRepeatability.daily -> !notifyOperations.isCampaignDatedToday(campaignId)
                                    NotifyRepeatability.once -> notifyOperations.getCampaignTimestamp(campaignId) == null
                                    else -> false
                                }

                                if (shouldShow) {
                                    // The campaign is marked before the show call, whether or not
                                    // that call ends up displaying anything.
                                    notifyOperations.markCampaignShown(campaignId)
                                    notifyManager.showCampaignNotificationIfNotDeferred(campaignId, siteId)
                                }

                                // Called for every valid campaign id, whether or not a
                                // notification was shown.
                                notifyManager.removeGeofences(campaignId)
                            }
                        }
                    }
                }
            }
        }
    }
}
