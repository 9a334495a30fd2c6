/*
 * A WorkManager worker that starts a NotifyManager sync with an empty callback and returns
 * success, so WorkManager marks the run finished and schedules no retry.
 */
package com.radiusnetworks.flybuy.sdk.notify.sync

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.radiusnetworks.flybuy.sdk.notify.NotifyManager

import kotlinx.coroutines.coroutineScope

class SyncWorker(context: Context, workerParams: WorkerParameters) :
  CoroutineWorker(context, workerParams) {

  override suspend fun doWork() = coroutineScope {
    // errors from the sync are ignored
    NotifyManager.getInstance().sync { }
    Result.success()
  }
}
