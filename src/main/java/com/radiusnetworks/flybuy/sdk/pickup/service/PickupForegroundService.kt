/*
 * Base class for the pickup SDK's services: on creation it registers a low-importance notification
 * channel, and getNotification builds the ongoing notification for that channel, which subclasses
 * may override.
 */
package com.radiusnetworks.flybuy.sdk.pickup.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.radiusnetworks.flybuy.sdk.pickup.R

/**
 * A started (not bound) service of the pickup SDK that runs in the foreground with the
 * notification of [getNotification].
 */
abstract class PickupForegroundService : Service() {
    companion object {
        /**
         * Used both to register the channel and to build the notification, so the notification
         * lands in the channel created here.
         */
        private const val CHANNEL_ID = "notification_channel_flybuy_pickup"
    }

    /**
     * Binding yields null, so clients can only start the service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Channels exist from Android O; on older versions the builder ignores the channel id.
        // IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notif_flybuy_pickup_service_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    /** The ongoing notification shown while the service runs; tapping it opens the app. */
    open fun getNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(getString(R.string.notif_flybuy_pickup_service_title))
            .setContentText(getString(R.string.notif_flybuy_pickup_service_content))
            .setOngoing(true)
            .apply {
                // getLaunchIntentForPackage is null when the app has no launcher activity, and
                // then the notification has no tap action.
                packageManager.getLaunchIntentForPackage(packageName)?.let {
                    setContentIntent(PendingIntent.getActivity(this@PickupForegroundService, 0, it, PendingIntent.FLAG_IMMUTABLE))
                }
            }
            .build()
}
