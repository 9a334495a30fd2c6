/*
 * Runs a beacon scan as a blocking WorkManager job. doWork configures NotifyManager, starts
 * scanning and parks its thread on a latch until a failed start or onStopped releases it.
 */
package com.radiusnetworks.flybuy.sdk.notify.beacon

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager

import java.util.concurrent.CountDownLatch

class BeaconScanWorker(
  context: Context,
  workerParams: WorkerParameters
) : Worker(context, workerParams) {

  private var latch: CountDownLatch? = null

  private fun restartScan() {
    stopScan()
    startScan()
  }

  private fun startScan() {
    // restartScan is handed to the scanner as its refresh callback, so each restart runs through
    // this failure check again.
    val status = BeaconScanner.startBeaconing(
      applicationContext,
      ::restartScan
    )
    if (!status) {
      latch?.countDown()
      BeaconScanner.stopScheduledScan(applicationContext)
    }
  }

  private fun stopScan() {
    BeaconScanner.stopBeaconing(applicationContext)
  }

  override fun doWork(): Result {
    logd(true, "doWork: Started to work")
    NotifyManager.getInstance().configure(applicationContext)
    try {
      // The latch is created before startScan so that a failed first start can already release it.
      latch = CountDownLatch(1)
      startScan()
      latch?.await()
      logd(true, "doWork: Latch released")
    } catch (e: InterruptedException) {
      logd(true, "doWork: Latch interrupted")
      e.printStackTrace()
    }
    // Success is returned even after an interrupt.
    return Result.success()
  }

  override fun onStopped() {
    super.onStopped()
    logd(true, "onStopped: Stopping scan")
    stopScan()
    latch?.countDown()
  }
}
