/*
 * Hosts beacon scanning in an Android Service controlled by intent extras. The companion helpers
 * send start or stop intents, and onStartCommand routes them to refreshBeacons or stopService.
 * refreshBeacons is also the scanner's callback, so every refresh stops and then restarts
 * scanning, and a failed start stops the service.
 */
package com.radiusnetworks.flybuy.sdk.notify.beacon

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.logging.loge

class BeaconService : Service() {

  private val binder: IBinder = LocalBinder()

  private fun refreshBeacons() {
    logd(true, "Refreshing beacons...")
    stopBeaconing()
    startBeaconing()
  }

  private fun startBeaconing() {
    // startBeaconing returns false when the scan could not start, and only then is the service
    // shut down.
    BeaconScanner.startBeaconing(this, ::refreshBeacons)
      .takeIf { scanStarted ->
        scanStarted.not()
      }
      ?.run {
        stopService()
      }
  }

  private fun stopService() {
    logd(true, "Stopping beacon service...")
    stopBeaconing()
    stopSelf()
  }

  private fun stopBeaconing() {
    logd(true, "Stopping beaconing...")
    BeaconScanner.stopBeaconing(this)
  }

  override fun onBind(intent: Intent): IBinder {
    return binder
  }

  override fun onDestroy() {
    logd(true, "onDestroy")
    stopBeaconing()
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    logd(true, "Starting beacon service...")
    when {
      // Stop is checked first, so an intent carrying both extras stops the scan. An intent with
      // neither extra, or a null intent, only stops the service.
      intent?.getBooleanExtra("extra_beacon_service_stop_scanning", false) == true -> {
        stopService()
      }
      intent?.getBooleanExtra("extra_beacon_service_start_scanning", false) == true -> {
        refreshBeacons()
      }
      else -> {
        stopSelf()
      }
    }

    // Asks the system to restart the service and resend the last intent if its process is killed.
    return START_REDELIVER_INTENT
  }

  inner class LocalBinder : Binder() {
  }

  companion object {

    fun startBeaconScan(context: Context) {
      // Any exception from startService is logged rather than thrown to the caller.
      try {
        Intent(context, BeaconService::class.java)
          .apply {
            putExtra("extra_beacon_service_start_scanning", true)
          }
          .let {
            context.startService(it)
          }
      } catch (e: Exception) {
        loge(true, e)
      }
    }

    fun stopBeaconScan(context: Context) {
      try {
        Intent(context, BeaconService::class.java)
          .apply {
            putExtra("extra_beacon_service_stop_scanning", true)
          }
          .let {
            context.startService(it)
          }
      } catch (e: Exception) {
        loge(true, e)
      }
    }
  }
}
