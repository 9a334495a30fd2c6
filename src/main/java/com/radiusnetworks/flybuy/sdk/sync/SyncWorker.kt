/*
 * Runs as the periodic job: when needConfigSync reports a sync is due, it calls
 * FlyBuyCore.config.fetch and suspends until that callback fires, then reports success or failure
 * to WorkManager. The callback stores the sync time even when the fetch failed, and sets the flag
 * that chooses the result.
 */
package com.radiusnetworks.flybuy.sdk.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.util.needConfigSync
import com.radiusnetworks.flybuy.sdk.util.setLastConfigSyncTime
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SyncWorker(
    val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): ListenableWorker.Result {

        return coroutineScope {
            val isTimeToSync = needConfigSync(context)

            if (!isTimeToSync) return@coroutineScope ListenableWorker.Result.success()

            var errorFlag = false
            val configTask = async {
                // fetch answers later, on the main thread: wait for its callback.
                suspendCoroutine { continuation ->
                    FlyBuyCore.config.fetch { _, error ->
                        errorFlag = error != null
                        setLastConfigSyncTime(context, System.currentTimeMillis())
                        // The worker stays suspended until this runs, so errorFlag is already set
                        // when await returns. If fetch never calls back, the worker never
                        // finishes.
                        continuation.resume(Unit)
                    }
                }
            }

            configTask.await()

            // Failure ends only this run, and the periodic work stays scheduled for its next
            // period.
            if (errorFlag) ListenableWorker.Result.failure()
            else ListenableWorker.Result.success()
        }
   }
}
