/*
 * Schedules a WorkManager periodic job that runs SyncWorker every three hours while a network is
 * connected. scheduleSync first looks for existing work under the tag and, only if none is found,
 * enqueues the request as unique periodic work under that same name.
 */
package com.radiusnetworks.flybuy.sdk.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class SyncScheduler(context: Context) {
    private var context: Context? = context.applicationContext

    fun scheduleSync() {
        context?.let { context ->
            val workInfos = WorkManager.getInstance(context).getWorkInfosByTag(SYNC_TAG).get()

            if (workInfos.isNotEmpty()) return

            // Random initial delay so that devices do not all sync at the same moment
            val delay = (0 until MAX_INITIAL_DELAY_IN_S).random()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // With the five-minute flex, each run may fall in the last five minutes of every
            // three-hour period.
            val syncRequest = PeriodicWorkRequest
                .Builder(
                    SyncWorker::class.java,
                    SYNC_INTERVAL.toLong(),
                    TimeUnit.HOURS,
                    SYNC_FLEX_WINDOW,
                    TimeUnit.MILLISECONDS
                )
                .setInitialDelay(delay.toLong(), TimeUnit.SECONDS)
                .setConstraints(constraints)
                .addTag(SYNC_TAG)
                .build()

            WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                    SYNC_TAG,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    syncRequest
                )
        }
    }

    private companion object {
        const val SYNC_TAG = "FLYBUY_CONFIG_SYNC_WORK"
        const val SYNC_INTERVAL = 3
        /**
         * 5000 * 60 ms = 300,000 ms, five minutes.
         */
        const val SYNC_FLEX_WINDOW = 5000 * 60L
        const val MAX_INITIAL_DELAY_IN_S = 2 * 60 * 60
    }
}
