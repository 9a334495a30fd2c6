/*
 * Runs Bluetooth LE scans for beacon regions and turns matching beacons into campaign
 * notifications. startBeaconing builds one filter per region from NotifyManager, starts a
 * low-power scan and stores a callback. Each scan result then goes through handleScanResult to the
 * campaigns for that beacon, after which the stored callback fires. stopBeaconing clears the
 * callback and stops the scan. scheduleBeaconScan and stopScheduledScan set up or cancel repeated
 * scans, using a tagged periodic WorkManager job on API 26 and later and BeaconService below that.
 */
package com.radiusnetworks.flybuy.sdk.notify.beacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.util.hasBluetoothScanPermission
import java.util.concurrent.TimeUnit

internal object BeaconScanner {

    /**
     * Set by startBeaconing and cleared by stopBeaconing, and invoked after each scan result while
     * it is set.
     */
    var processedCallback: (() -> Unit)? = null
        private set

    /**
     * Returns null when scan permission is missing, so callers handle a missing permission the
     * same way as an absent adapter.
     */
    private fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        return if (context.hasBluetoothScanPermission()) {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        } else {
            null
        }
    }

    /**
     * One filter per beacon region reported by the notify operation, which can be an empty list.
     */
    private fun buildScanFilters(): List<ScanFilter> = NotifyManager.getInstance().notifyOperation.buildBeaconRegions()
        .map { it.toScanFilter() }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)

            result?.let(::handleScanResult)

            // Runs even when the result is null, and only after any campaign handling for that
            // result has finished.
            processedCallback?.invoke()
        }
    }

    fun handleScanResult(scanResult: ScanResult) {
        logd(true, "Beacon scan result: $scanResult")
        // Results that cannot be converted to beacon identifiers are logged and otherwise ignored.
        scanResult.toBeaconIdentifiers()?.let { beaconIdentifiers ->
            NotifyManager.getInstance().notifyOperation.run {
                val campaignsForBeacons = filterCampaignsForBeacon(beaconIdentifiers)
                // The site is looked up by the beacon's minor value, and a null id is passed on
                // when no site matches.
                val siteId = getSite(beaconIdentifiers.minor)?.id

                // Campaigns already dated today are skipped, and every other one is marked shown
                // before the notification request is made.
                campaignsForBeacons.forEach { campaign ->
                    if (!isCampaignDatedToday(campaign.id)) {
                        markCampaignShown(campaign.id)
                        NotifyManager.getInstance().showCampaignNotificationIfNotDeferred(campaign.id, siteId)
                    }
                }
            }
        }
    }

    fun startBeaconing(context: Context, processedCallback: () -> Unit): Boolean {
        logd(true, "Starting beaconing...")
        val scanFilters = buildScanFilters()
        val bluetoothAdapter = getBluetoothAdapter(context)
        // All three conditions must hold: with no permission, an empty filter list or a disabled
        // adapter, no scan starts and processedCallback keeps its earlier value.
        return if (
            context.hasBluetoothScanPermission() &&
            scanFilters.isNotEmpty() &&
            bluetoothAdapter?.isEnabled == true
        ) {
            BeaconScanner.processedCallback = processedCallback

            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build()

            // Results arrive on scanCallback, the same object that stopBeaconing passes to
            // stopScan to end this scan.
            bluetoothAdapter.bluetoothLeScanner.startScan(
                scanFilters,
                scanSettings,
                scanCallback
            )

            true
        } else {
            logd(true, "No permissions, beacon filters, or adapter disabled.")

            false
        }
    }

    fun stopBeaconing(context: Context) {
        logd(true, "Stopping beaconing...")

        // Cleared first, so results that arrive from here on no longer invoke it.
        processedCallback = null

        // If permission is gone or Bluetooth is off, stopScan is not called at all.
        getBluetoothAdapter(context)
            ?.takeIf { it.isEnabled }
            ?.let { it.bluetoothLeScanner.stopScan(scanCallback) }
    }

    private fun cancelScanWorker(context: Context) {
        val listenableWorkInfos = WorkManager.getInstance(context)
            .getWorkInfosByTag("FLYBUY_NOTIFY_BEACON_SCAN_WORK")
        // get() blocks the calling thread until WorkManager returns the work list for the tag.
        val workerExists = listenableWorkInfos.get().size > 0

        if (!workerExists) { return }

        logd(true, "Stopping beacon scan worker...")

        WorkManager.getInstance(context).cancelAllWorkByTag("FLYBUY_NOTIFY_BEACON_SCAN_WORK")
    }

    /**
     * Check for current pending beacon campaigns and if any, schedules a worker to regularly perform background
     * beacon scans.
     */
    private fun enqueueScanWorker(context: Context) {
        val hasPendingBeaconCampaigns = NotifyManager.getInstance().notifyOperation.getPendingCampaigns().isNotEmpty()

        if (!hasPendingBeaconCampaigns) {
            logd(true, "No untriggered beacon campaigns. Skipping starting beacon scan worker.")

            return
        }

        logd(true, "Enqueuing beacon scan worker...")

        // Repeats every 15 minutes with a 5 minute flex window, the shortest WorkManager allows
        val request = PeriodicWorkRequest.Builder(
            BeaconScanWorker::class.java,
            PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS,
            PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS, TimeUnit.MILLISECONDS,
        )
            .setInitialDelay(0, TimeUnit.MILLISECONDS)
            .addTag("FLYBUY_NOTIFY_BEACON_SCAN_WORK")
            .build()

        // The tag also serves as the unique work name, and REPLACE swaps any existing job for this
        // new request; cancelScanWorker later finds the job by the same tag.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "FLYBUY_NOTIFY_BEACON_SCAN_WORK",
            ExistingPeriodicWorkPolicy.REPLACE,
            request,
        )
    }

    /**
     * Does nothing without scan permission, and on API 26 and later the job is enqueued only when
     * pending campaigns exist.
     */
    fun scheduleBeaconScan(context: Context) {
        if (!context.hasBluetoothScanPermission()) { return }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enqueueScanWorker(context = context)
        } else {
            BeaconService.startBeaconScan(context = context)
        }
    }

    /**
     * Unlike scheduling, this runs without a permission check.
     */
    fun stopScheduledScan(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cancelScanWorker(context = context)
        } else {
            BeaconService.stopBeaconScan(context = context)
        }
    }
}
