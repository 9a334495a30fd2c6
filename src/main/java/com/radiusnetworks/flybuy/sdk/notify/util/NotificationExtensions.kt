/*
 * Builds and posts the SDK's notifications through the system NotificationManager. Both functions
 * make a launch intent for the host app with extras naming the message source and site. They wrap
 * that intent in a PendingIntent and post a notification on the NOTIFICATION_CHANNEL_NOTIFY
 * channel. Campaign notifications are posted per campaign id and joined into one group, with a
 * summary posted or cancelled after each post. Other notifications share one fixed tag and id, so
 * each one replaces the last.
 */
package com.radiusnetworks.flybuy.sdk.notify.util

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.notify.NotificationInfo
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.R
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign

/**
 * Posts under the campaign's id, so a new post for the same campaign replaces the old one while
 * different campaigns stack; siteId goes into the extras only when non-null.
 */
internal fun NotificationManager.showCampaignNotification(
  context: Context,
  campaign: Campaign,
  siteId: Int?
) {
  logd(true, "Showing notification for campaign ${campaign.id}: siteId = $siteId")

  // notification content from the campaign data
  val campaignNotification = campaign.content.notification

  // create the intent to open the host app for the notification
  val notificationIntent = context.packageManager
    ?.getLaunchIntentForPackage(context.packageName)
    ?.apply {
      // CLEAR_TASK with NEW_TASK makes a tap start the launch activity in a fresh task, discarding
      // the app's existing back stack.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_CLEAR_TASK

      Bundle().apply {
        putString(NotifyManager.INTENT_EXTRA_MESSAGE_SOURCE, NotifyManager.INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY_CAMPAIGN)
        putInt(NotifyManager.INTENT_EXTRA_CAMPAIGN_ID, campaign.id)
        if (siteId != null) {
          putInt(NotifyManager.INTENT_EXTRA_SITE_ID, siteId)
        }
        // Inside this apply, this is the Bundle, while putExtras resolves to the enclosing Intent,
        // copying every extra in one call.
        putExtras(this)
      }
    }
  // Using campaign.id as the request code gives each campaign its own PendingIntent; with
  // FLAG_UPDATE_CURRENT, a repeat for the same id refreshes its extras instead of keeping stale
  // ones.
  val contentPendingIntent = PendingIntent.getActivity(
    context,
    campaign.id,
    notificationIntent,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
      PendingIntent.FLAG_UPDATE_CURRENT
    }
  )

  val title = campaignNotification.title
  val message = campaignNotification.message
  val notification = NotificationCompat
    .Builder(context, NotifyManager.NOTIFICATION_CHANNEL_NOTIFY)
    .setSmallIcon(R.drawable.ic_stat_flybuy_notify)
    .setColor(ContextCompat.getColor(context, R.color.ic_stat_flybuy_notify))
    .setContentTitle(title)
    .setContentText(message)
    .setStyle(
      NotificationCompat.BigTextStyle()
        .bigText(message)
        .setBigContentTitle(title)
    )
    .setContentIntent(contentPendingIntent)
    .setAutoCancel(true)
    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
    .setDefaults(Notification.DEFAULT_ALL)
    .setWhen(System.currentTimeMillis())
    .setGroup(NotifyManager.NOTIFY_CAMPAIGN_GROUP_KEY)
    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
    .build()

  // Tag plus campaign id identify this post apart from the summary, which uses its own tag and id.
  notify("flybuy_notify_campaign", campaign.id, notification)

  // check if we need to create a group notification
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    // Runs after notify() so the count includes the notification just posted, and leaves out the
    // summary itself. activeNotifications needs API 23.
    val numNotifications = activeNotifications
      .filter {
        it.notification.group == NotifyManager.NOTIFY_CAMPAIGN_GROUP_KEY &&
          it.tag != NotifyManager.NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_TAG
      }
      .count()

    // Example: with two campaign notifications showing, the count is 2 and the summary is posted
    // or refreshed; once only one remains, the next post cancels the summary.
    if (numNotifications > 1) {
      val groupNotification = NotificationCompat
        .Builder(context, NotifyManager.NOTIFICATION_CHANNEL_NOTIFY)
        .setContentTitle(context.getString(R.string.notif_flybuy_notify_group_title))
        .setContentText(context.getString(R.string.notif_flybuy_notify_group_body))
        .setSmallIcon(R.drawable.ic_stat_flybuy_notify)
        .setGroup(NotifyManager.NOTIFY_CAMPAIGN_GROUP_KEY)
        .setGroupSummary(true)
        .build()

      notify(
        NotifyManager.NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_TAG,
        NotifyManager.NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_ID,
        groupNotification
      )
    } else {
      // Runs on every single-notification post, whether or not a summary is currently showing.
      cancel(NotifyManager.NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_TAG, NotifyManager.NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_ID)
    }
  }
}

/**
 * Unlike the campaign variant, uses request code 0 and one fixed tag and id, so each call replaces
 * the previous notification and the extras of its PendingIntent.
 */
internal fun NotificationManager.showNotification(
  context: Context,
  siteId: String,
  notificationInfo: NotificationInfo
) {
  // create the intent to open the host app for the notification
  val notificationIntent = context.packageManager
    ?.getLaunchIntentForPackage(context.packageName)
    ?.apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_CLEAR_TASK

      Bundle().apply {
        // Data entries go in first, so a key equal to the message-source or site-id extra key is
        // overwritten by the values set below.
        notificationInfo.data?.forEach { (key, value) -> putString(key, value) }
        putString(NotifyManager.INTENT_EXTRA_MESSAGE_SOURCE, NotifyManager.INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY)
        putString(NotifyManager.INTENT_EXTRA_SITE_ID, siteId)

        putExtras(this)
      }
    }
  val contentPendingIntent = PendingIntent.getActivity(
    context,
    0,
    notificationIntent,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
      PendingIntent.FLAG_UPDATE_CURRENT
    }
  )

  // Sets no group, so this notification never counts toward the campaign summary check.
  val notification = NotificationCompat
    .Builder(context, NotifyManager.NOTIFICATION_CHANNEL_NOTIFY)
    .setSmallIcon(R.drawable.ic_stat_flybuy_notify)
    .setColor(ContextCompat.getColor(context, R.color.ic_stat_flybuy_notify))
    .setContentTitle(notificationInfo.title)
    .setContentText(notificationInfo.message)
    .setStyle(
      NotificationCompat.BigTextStyle()
        .bigText(notificationInfo.message)
        .setBigContentTitle(notificationInfo.title)
    )
    .setContentIntent(contentPendingIntent)
    .setAutoCancel(true)
    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
    .setWhen(System.currentTimeMillis())
    .build()

  notify("flybuy_notify", NotifyManager.NOTIFICATION_ID_FLYBUY_NOTIFY, notification)
}
