package com.radiusnetworks.flybuy.sdk.notify.analytics

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.coroutineScope

class AnalyticsSyncWorker(
  context: Context,
  workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
  override suspend fun doWork(): Result = coroutineScope {
    // Suspends until syncRemoteEvents calls back. The callback must fire exactly once, because a second
    // resume throws.
    val error = suspendCoroutine<SdkError?> { continuation ->
      NotifyManager.getInstance()
        .notifyEventOperation
        .syncRemoteEvents { e -> continuation.resume(e) }
    }

    // Negative codes and server errors are not retried; other errors are
    when (error?.code) {
      // Null means no error. For example, code 404 retries, while 503 or -1 fails.
      null -> Result.success()
      in Int.MIN_VALUE..-1, in 500..Int.MAX_VALUE -> Result.failure()
      else -> Result.retry()
    }
  }
}
