/*
 * Shared helpers for the Notify tests, also used by PickupManagerTest for scanResult. They cover
 * JSON seeds for StandInServer, a polling wait that drains the main looper, reflection that swaps
 * singletons held in private static fields, location and permission setup, a full SDK start, a
 * worker runner and a synthetic BLE scan result. startNotify ties most of them together in a fixed
 * order: seed the server, reset Notify and WorkManager, initialise WorkManager, configure
 * FlyBuyCore, wait for config and no open orders, then configure NotifyManager and wait for its
 * first sync.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.util.lastNotifySyncTime
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

const val APP_TOKEN = "test-app-token"
/**
 * The same uuid goes into the app config and into every scan result, so synced beacon campaigns
 * and test advertisements share it.
 */
const val BEACON_UUID = "3f7c1a52-6b1e-4a7d-9c0e-2d5b8e4f1a60"

fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

/**
 * With notify false, the site search and geofence radius keys are left out and only the id, limits
 * and beacon uuid remain.
 */
fun appJson(notify: Boolean) = json(
    """{"id": 1, "notifyMaxSites": 5, "notifyAnalyticsEventLimit": 2, "notifyBeaconUuid": "$BEACON_UUID"
    ${if (notify) ""","notifySiteSearchRadiusMeters": 5000, "notifyGeofenceRadiusMeters": 150""" else ""}}"""
)

/**
 * A null area is written as JSON null for interestAreaId. metadata is a string holding escaped
 * JSON, not a nested object, and the fixed start and end days span the current day.
 */
fun campaignJson(id: Int, type: String, repeat: String, defer: Boolean = false, area: Int? = null) = json(
    """{"id": $id, "interestAreaId": $area, "targetingType": "$type", "startDay": "2020-01-01",
    "endDay": "2099-12-31", "repeatability": "$repeat", "geofenceRadiusMeters": 100, "deferOnPickup": $defer,
    "content": {"notification": {"title": "Title $id", "message": "Message $id"},
    "deepLinkUrl": "app://deals/$id", "metadata": "{\"campaign\":\"$id\"}"}}"""
)

/** Waits for [done], running the main looper meanwhile (background work posts its callbacks there). */
fun waitUntil(what: String, seconds: Int = 10, done: () -> Boolean) {
    // Deadline in milliseconds. When it passes, check throws IllegalStateException naming what was
    // awaited.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Idling runs whatever background work has posted to the main looper, and the sleep gives
        // the worker threads time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Drops the Notify singletons that outlive Robolectric's per-test application. */
fun resetNotify() {
    // Nulls the private static INSTANCE so the next NotifyDatabase.getInstance builds a database
    // for the current application.
    NotifyDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    // SingletonHolder keeps the NotifyManager in its instance field, read and written here through
    // the Companion object that extends it.
    val holder = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (holder.get(NotifyManager.Companion) as NotifyManager?)?.let { old ->
        listOf("configObserver", "openOrdersObserver").forEach { name ->
            val observer = NotifyManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(old)
            @Suppress("UNCHECKED_CAST")
            if (name == "configObserver") FlyBuyCore.config.removeConfigChangeListener(observer as androidx.lifecycle.Observer<com.radiusnetworks.flybuy.api.model.AppResponse>)
            else FlyBuyCore.orders.removeOpenOrdersChangeListener(observer as androidx.lifecycle.Observer<List<com.radiusnetworks.flybuy.sdk.data.room.domain.Order>>)
        }
    }
    // A new instance from the private Unit constructor replaces the old one, so getInstance
    // returns a manager that has not been configured.
    val constructor = NotifyManager::class.java.getDeclaredConstructor(Unit::class.java).apply { isAccessible = true }
    holder.set(NotifyManager.Companion, constructor.newInstance(Unit))
}

/** Leaves no WorkManager or configured Notify behind for the tests that follow. */
fun forgetNotify() {
    resetNotify()
    forgetWorkManager()
}

private fun forgetWorkManager() {
    // WorkManager.initialize throws if an instance already exists, so the default instance and
    // delegate are both cleared first.
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
}

/**
 * A null latitude sets the last known GPS location to null; the GPS provider is enabled either
 * way.
 */
fun setLocation(app: Application, latitude: Double?, longitude: Double = 0.0) {
    val shadow = shadowOf(app.getSystemService(LocationManager::class.java))
    shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, latitude?.let {
        Location(LocationManager.GPS_PROVIDER).apply { this.latitude = it; this.longitude = longitude; time = System.currentTimeMillis() }
    })
}

/**
 * Seeds the stand-in server, then starts the SDK as the app does (FlyBuyCore, then NotifyManager)
 * with location permissions and a location, and waits for the first sync that the config starts.
 */
fun startNotify(notify: Boolean = true): Application {
    val app = RuntimeEnvironment.getApplication()
    StandInServer.shared().apply {
        reset()
        setApp(appJson(notify))
        // Two geofence campaigns, once and daily with defer, plus two beacon campaigns, one of
        // them tied to area 7. Site 11 links all four.
        addNotifyCampaign(campaignJson(1, "geofence_approach", "once"))
        addNotifyCampaign(campaignJson(2, "geofence_approach", "daily", defer = true))
        addNotifyCampaign(campaignJson(3, "beacon_site", "daily"))
        addNotifyCampaign(campaignJson(4, "beacon_area_of_interest", "once", area = 7))
        addInterestArea(json("""{"id": 7, "beaconMajor": 258}"""))
        addNotifySite(json("""{"id": 11, "latitude": "37.79", "longitude": "-122.39", "campaignIds": [1, 2, 3, 4], "beaconMinor": 11}"""))
    }
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN
    )
    // About 11 m north and 9 m west of site 11, so roughly 14 m away.
    setLocation(app, 37.7901, -122.3901)
    resetNotify()
    // the manifest's WorkManager start-up provider does not run under Robolectric
    forgetWorkManager()
    // Daemon threads keep a pool left by an earlier test from holding the JVM open.
    val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    WorkManager.initialize(app, Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build())
    FlyBuyCore.configure(app, APP_TOKEN, StandInServer.shared().baseUrl())
    var fetched = false
    // fetch reports through a callback, so a flag records that it ran and waitUntil polls for it.
    FlyBuyCore.config.fetch { _, _ -> fetched = true }
    waitUntil("config") { fetched }
    // Runs on its own thread and is joined. The wait that follows then covers the open-order list
    // catching up.
    thread { FlyBuyCore.database?.replaceOrders(emptyList(), emptyList()) }.join() // no open order of an earlier test
    waitUntil("no open orders") { FlyBuyCore.orders.open.isEmpty() }
    NotifyManager.getInstance().configure(app)
    // The sync time stays 0 until the first Notify sync stores one; without the notify keys the
    // wait is skipped.
    if (notify) waitUntil("first sync") { app.lastNotifySyncTime > 0 }
    return app
}

/**
 * Every notification posted so far, as recorded by the shadow NotificationManager.
 */
val Context.notifications get() = shadowOf(getSystemService(NotificationManager::class.java)).allNotifications

/** Runs a worker the way WorkManager does, on a background executor, and returns its result. */
fun runWorker(context: Context, worker: Class<out ListenableWorker>): ListenableWorker.Result {
    // Hand-built parameters with a fresh id and empty input data. The two lambdas return futures
    // that are never completed.
    val executor = Executors.newSingleThreadExecutor()
    val params = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
        WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
        { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
    )
    // startWork returns a future. It is polled while the main looper idles, then read with a
    // one-second timeout.
    val future = worker.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(context, params).startWork()
    waitUntil("worker") { future.isDone }
    return future.get(1, TimeUnit.SECONDS)
}

/** A scan result carrying one iBeacon advertisement (manufacturer 0x004c). */
fun scanResult(uuid: String, major: Int, minor: Int): ScanResult {
    val id = UUID.fromString(uuid)
    // 23 bytes: the two bytes 0x02 0x15, the uuid as 16 big-endian bytes, major and minor as two
    // bytes each, and one trailing byte (2 + 16 + 2 + 2 + 1). toShort keeps only the low 16 bits
    // of major and minor.
    val beacon = ByteBuffer.allocate(23).put(0x02).put(0x15).putLong(id.mostSignificantBits)
        .putLong(id.leastSignificantBits).putShort(major.toShort()).putShort(minor.toShort()).put(-59).array()
    // The leading 26 is the length of the data structure: the 0xFF type byte, the manufacturer id
    // as 0x4c 0x00, and the 23 beacon bytes (1 + 2 + 23).
    val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
        .invoke(null, byteArrayOf(26, 0xFF.toByte(), 0x4c, 0x00) + beacon) as ScanRecord
    // Built with no device, an rssi of -60 and a timestamp of 0.
    @Suppress("DEPRECATION")
    return ScanResult(null, record, -60, 0L)
}
