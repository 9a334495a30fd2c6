/*
 * On any broadcast it receives, whatever the intent's action, has the shared NotifyManager enqueue
 * its worker.
 */
package com.radiusnetworks.flybuy.sdk.notify.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.radiusnetworks.flybuy.sdk.notify.NotifyManager

internal class SyncBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    NotifyManager.getInstance().enqueueWorker()
  }
}
