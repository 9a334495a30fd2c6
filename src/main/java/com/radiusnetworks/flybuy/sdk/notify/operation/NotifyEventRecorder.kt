/*
 * Records notification trigger and click events locally and arranges for them to be uploaded
 * later. Each track call turns an optional site id into a property map, builds an Event with a
 * fresh UUID and the current time, and saves it on the IO dispatcher. Once the save returns, a
 * one-shot background sync is enqueued through WorkManager. Upload can also be started directly
 * through syncRemoteEvents, which hands its callback to the event syncer.
 */
package com.radiusnetworks.flybuy.sdk.notify.operation

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.analytics.AnalyticsSyncWorker
import com.radiusnetworks.flybuy.sdk.notify.data.events.EventLocalStore
import com.radiusnetworks.flybuy.sdk.notify.data.events.EventSyncer
import com.radiusnetworks.flybuy.sdk.notify.model.NotificationEventType
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.threeten.bp.OffsetDateTime

internal class NotifyEventRecorder(
  private val localEvents: EventLocalStore,
  private val remoteEvents: EventSyncer
) {
  fun scheduleAnalyticsSync() {
    enqueueAnalyticsSync()
  }

  fun syncRemoteEvents(callback: (SdkError?) -> Unit) {
    remoteEvents.uploadEvents { callback(it) }
  }

  fun trackNotificationTriggered(
    campaignId: Int,
    siteId: String?
  ) {
    // A null site id gives an empty map, so the event has no site_id key rather than one with a
    // null value; "12" gives {site_id=12}.
    val properties = when (siteId) {
      null -> emptyMap()
      else -> mapOf("site_id" to siteId)
    }

    recordNotificationTriggered(
      campaignId,
      properties
    )
  }

  fun trackNotificationClicked(
    campaignId: Int,
    siteId: String?
  ) {
    val properties = when (siteId) {
      null -> emptyMap()
      else -> mapOf("site_id" to siteId)
    }

    recordNotificationClicked(
      campaignId,
      properties
    )
  }

  private fun recordNotificationTriggered(
    campaignId: Int,
    properties: Map<String, String>
  ) {
    // Each event gets its own random UUID, so two events for the same campaign at the same instant
    // stay distinct.
    val eventId: String = UUID.randomUUID().toString()
    val occurredAt = OffsetDateTime.now()
    val event = Event(eventId, NotificationEventType.notification_triggered, occurredAt, campaignId, properties)
    saveEvent(event)
  }

  private fun recordNotificationClicked(
    campaignId: Int,
    properties: Map<String, String>
  ) {
    val eventId: String = UUID.randomUUID().toString()
    val occurredAt = OffsetDateTime.now()
    val event = Event(eventId, NotificationEventType.notification_clicked, occurredAt, campaignId, properties)
    saveEvent(event)
  }

  private fun saveEvent(event: Event) {
    // Saving and scheduling run off the caller's thread, and scheduling follows the save in the
    // same coroutine, so a sync is enqueued only after the event is written. Each call launches in
    // a new scope that nothing keeps or cancels.
    CoroutineScope(Dispatchers.IO).launch {
      localEvents.saveEvent(event)
      scheduleAnalyticsSync()
    }
  }

  private fun enqueueAnalyticsSync() {
    val constraints = Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build()

    // The worker waits at least 10 seconds and runs only on a connected network. On retry it backs
    // off exponentially from 30 seconds (30, 60, 120, ...).
    val analyticsSyncWork = OneTimeWorkRequestBuilder<AnalyticsSyncWorker>()
      .setInitialDelay(10, TimeUnit.SECONDS)
      .setConstraints(constraints)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .addTag("FLYBUY_NOTIFY_ANALYTICS_SYNC_WORK")
      .build()

    // NotifyManager's instance must be able to supply an application context before any event is
    // saved or a sync is scheduled.
    val applicationContext = NotifyManager.getInstance().applicationContext
    // All requests share one unique work name with REPLACE, so each new event cancels any pending
    // sync and restarts the 10-second delay. A burst of events therefore leads to one sync shortly
    // after the last of them.
    WorkManager.getInstance(applicationContext)
      .enqueueUniqueWork(
        "FLYBUY_NOTIFY_ANALYTICS_SYNC_WORK",
        ExistingWorkPolicy.REPLACE,
        analyticsSyncWork
      )
  }
}
