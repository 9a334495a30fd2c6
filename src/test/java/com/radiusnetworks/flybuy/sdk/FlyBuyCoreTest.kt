/*
 * Runs FlyBuyCore under Robolectric against the shared StandInServer. setUp resets the server,
 * gives the core a new database and orders observer through resetCore, and clears the customer
 * token; each test then calls configure with the server's base URL. Results arrive on background
 * threads or through LiveData posted to the main looper, so tests wait with waitUntil, which keeps
 * idling that looper until the condition holds. The checks cover the SDK's in-memory state
 * (config, open orders, sites), the Room rows, the work WorkManager enqueued, and the requests the
 * server received.
 */
package com.radiusnetworks.flybuy.sdk

import android.app.Application
import android.os.Looper
import android.util.Log
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequestData
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.location.LocationPermissionState
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventInfo
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventType
import com.radiusnetworks.flybuy.sdk.data.room.database.CoreDatabase
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.data.room.domain.OrderAndBeaconRegions
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.logging.logi
import com.radiusnetworks.flybuy.sdk.sync.SyncScheduler
import com.radiusnetworks.flybuy.sdk.sync.SyncWorker
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder
import com.radiusnetworks.flybuy.sdk.util.needConfigSync
import com.radiusnetworks.flybuy.sdk.util.setLastConfigSyncTime
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandInServer

/**
 * Gives the next configure a fresh core database and orders observer. A LiveData post that
 * Robolectric's looper reset dropped at the end of an earlier test leaves the old one stuck.
 */
internal fun resetCore(app: Application) {
    // Reflection reaches the private "instance" field of SingletonHolder; set with
    // CoreDatabase.Companion as the receiver, it replaces the database the companion hands out.
    val holder = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
    holder.set(CoreDatabase.Companion, Room.databaseBuilder(app, CoreDatabase::class.java, "flybuy_core_db").build())
    // The orders object's private observing flag is forced back to false, so the next configure
    // does not treat the observer left from an earlier test as still active.
    FlyBuyCore.orders.javaClass.getDeclaredField("observing").apply { isAccessible = true }.set(FlyBuyCore.orders, false)
}

/** The core's jobs against the stand-in server: config, sync, orders, order events, sites, logging. */
@RunWith(RobolectricTestRunner::class)
class FlyBuyCoreTest {
    private val server = StandInServer.shared()
    private lateinit var app: Application

    @Before
    fun setUp() {
        server.reset()
        // The application of this test's Robolectric sandbox, passed to every SDK call below.
        app = RuntimeEnvironment.getApplication()
        // Must run before configure so that configure picks up the new database and observer
        // state.
        resetCore(app)
        FlyBuyApi.customerApiToken = ""
    }

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /**
     * Uses the same app token as the API tests and the server's current base URL.
     */
    private fun configure() = FlyBuyCore.configure(app, "test-app-token", server.baseUrl())

    /** Idles the main looper until [done], for at most 5 s. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        // A 5000 ms deadline; check fails with "timed out waiting for <what>" once it passes.
        // idle() runs the posted main-looper callbacks, and the 10 ms sleep gives background
        // threads time.
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A customer with two orders at one site: one open, one completed (any minor), each with a beacon region. */
    private fun customerWithOrders(): Pair<Int, Int> {
        // Called on the test thread; it sets FlyBuyApi.customerApiToken, which is then read so the
        // seeded orders belong to this customer.
        FlyBuyApi.createCustomer(CreateCustomerRequest(
            CreateCustomerRequestData("Ann", "555-0100", "Sedan", "Blue", "ABC123", true, true)))
        val token = FlyBuyApi.customerApiToken
        val siteId = server.addSite(json("""{"name":"North","latitude":"40.0","longitude":"-75.0","prearrivalSeconds":120}"""))
        // The open order has beacon major 1 and minor 2; the completed one has major 3 and a null
        // minor, which must be stored as null.
        val open = server.addOrder(token, json("""{"siteId":$siteId,"beaconRegions":[{"uuid":"$BEACON","major":1,"minor":2}]}"""))
        val closed = server.addOrder(token, json("""{"siteId":$siteId,"state":"completed","beaconRegions":[{"uuid":"$BEACON","major":3,"minor":null}]}"""))
        return open to closed
    }

    @Test
    fun configureFetchesConfigForListenersAndSdkConfig() {
        server.setApp(json("""{"id":7,"notifyMaxSites":5,"notifySiteSearchRadiusMeters":1000,"notifyGeofenceRadiusMeters":150,
            "notifyBeaconUuid":"$BEACON","googleMapsApiKey":"key","etaMinimumCacheIntervalSeconds":60,"etaCacheFilterSecondsMultiplier":0.25}"""))
        var received: AppResponse? = null
        // Registered before configure so it receives the config that configure fetches.
        FlyBuyCore.config.addConfigChangeListener { received = it }
        configure()
        waitUntil("config") { received?.data?.id == 7 }

        // Derived from the app response: the search radius 1000 and geofence radius 150 become
        // floats, notifyBeaconUuid is parsed to a UUID, and the ETA cache values map to etaConfig.
        val sdkConfig = FlyBuyCore.config.sdkConfig!!
        assertEquals(1000f, sdkConfig.notifyConfig!!.defaultSiteSearchRadiusMeters)
        assertEquals(150f, sdkConfig.notifyConfig!!.defaultGeofenceRadiusMeters)
        assertEquals(UUID.fromString(BEACON), sdkConfig.notifyConfig!!.beaconUUID)
        assertEquals(60, sdkConfig.etaConfig!!.minimumETACacheInterval)
        assertEquals(0.25, sdkConfig.etaConfig!!.cacheFilterETASecondsMultiplier!!, 0.0)
    }

    @Test
    fun configWithoutRadiusOrMapsKeyHasNoNotifyOrEtaSettings() {
        // Only an id is served, so the fetch succeeds but produces neither a notify config nor an
        // ETA config.
        server.setApp(json("""{"id":8}"""))
        configure()
        var error: SdkError? = null
        var done = false
        FlyBuyCore.config.fetch { _, e -> error = e; done = true }
        waitUntil("config") { done }
        assertNull(error)
        assertNull(FlyBuyCore.config.sdkConfig!!.notifyConfig)
        assertNull(FlyBuyCore.config.sdkConfig!!.etaConfig)
    }

    @Test
    fun syncSchedulerSchedulesPeriodicWorkerThatFetchesConfigWhenDue() {
        // Clears any WorkManager delegate a previous test installed; WorkManager.initialize throws
        // when an instance is already set.
        WorkManagerImpl.setDelegate(null)
        // A single daemon thread serves as both work and task executor, so workers run off the
        // test thread and cannot keep the JVM alive.
        val background = Executors.newSingleThreadExecutor { r -> Thread(r, "work-test").apply { isDaemon = true } }
        WorkManager.initialize(app, Configuration.Builder().setExecutor(background).setTaskExecutor(background)
            .setDefaultProcessName(app.packageName).build())
        val workManager = WorkManager.getInstance(app)
        server.setApp(json("""{"id":9}"""))
        configure()

        SyncScheduler(app).scheduleSync()
        // Exactly one work item is expected under the config sync tag, still enqueued, and
        // WorkManager adds the worker's class name to its tags.
        val scheduled = workManager.getWorkInfosByTag("FLYBUY_CONFIG_SYNC_WORK").get(5, TimeUnit.SECONDS)
        assertEquals(1, scheduled.size)
        assertEquals(WorkInfo.State.ENQUEUED, scheduled[0].state)
        assertTrue(scheduled[0].tags.contains(SyncWorker::class.java.name))

        // Due: no sync recorded, so the worker fetches and records the time.
        fun runWorker(): WorkInfo {
            // A one-time request runs SyncWorker at once instead of waiting for the periodic
            // schedule.
            val request = OneTimeWorkRequest.Builder(SyncWorker::class.java).build()
            workManager.enqueue(request).result.get(5, TimeUnit.SECONDS)
            var info: WorkInfo? = null
            // The work info is re-read on each poll until its state is finished; the last one read
            // is returned.
            waitUntil("worker") { workManager.getWorkInfoById(request.id).get().also { info = it }.state.isFinished }
            return info!!
        }
        // Counted before the first run, so each later assert measures only the worker's own
        // fetches of /api/v1/app.
        val before = server.requestCount("/api/v1/app")
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(before + 1, server.requestCount("/api/v1/app"))
        // No sync time was recorded, so the worker fetched once and stored the time;
        // needConfigSync is now false.
        assertFalse(needConfigSync(app))

        // Not due: the worker ends without a fetch.
        setLastConfigSyncTime(app, System.currentTimeMillis())
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        // With the sync time set to now, the worker still succeeds but makes no extra request.
        assertEquals(before + 1, server.requestCount("/api/v1/app"))
    }

    @Test
    fun ordersAreStoredWithBeaconRegionsAndOpenExcludesClosedOnes() {
        configure()
        val (openId, closedId) = customerWithOrders()
        var listened: List<Order>? = null
        // Registered before the fetch so it sees the open-orders update the fetch produces.
        FlyBuyCore.orders.addOpenOrdersChangeListener { listened = it }
        var fetched: List<Order>? = null
        FlyBuyCore.orders.fetch { orders, _ -> fetched = orders }
        // Waits for both the fetch callback and open holding only the open order, because open can
        // update after the callback runs.
        waitUntil("orders") { fetched != null && FlyBuyCore.orders.open.map { it.id } == listOf(openId) }
        assertEquals(setOf(openId, closedId), fetched!!.map { it.id }.toSet())
        assertEquals(listOf(openId), listened!!.map { it.id })
        val open = FlyBuyCore.orders.open.single()
        // Site fields come from the server: prearrivalSeconds 120, and the latitude string "40.0"
        // is parsed to 40.0.
        assertEquals(120, open.site.prearrivalSeconds)
        assertEquals(40.0, open.site.location!!.latitude, 1e-9)

        var rows: List<OrderAndBeaconRegions>? = null
        // observeForever has no lifecycle; its updates come through the main looper, which
        // waitUntil keeps idling.
        CoreDatabase.getInstance(app).beaconRegionDao().getOrderAndBeaconRegions().observeForever { rows = it }
        waitUntil("stored rows") { rows?.size == 2 }
        // Maps each order id to its (major, minor) pairs; the closed order keeps its null minor.
        val regions = rows!!.associate { it.order!!.id to it.beaconRegions.map { r -> r.major to r.minor } }
        assertEquals(listOf(1 to 2), regions[openId])
        assertEquals(listOf(3 to null), regions[closedId])
        // The UUID string is stored as a UUID.
        assertEquals(UUID.fromString(BEACON), rows!![0].beaconRegions[0].uuid)
    }

    @Test
    fun eventSendsAnOrderEventThatTheServerRecords() {
        configure()
        val (openId, _) = customerWithOrders()
        // Starts as a non-null SdkError(0), so a null later means the callback ran and reported
        // success.
        var error: SdkError? = SdkError(0)
        FlyBuyCore.orders.event(OrderEventInfo(openId, OrderEventType.PERMISSION_UPDATE, LocationPermissionState.ALWAYS)) { error = it }
        waitUntil("event") { server.orderEvents().isNotEmpty() && error == null }
        val event = server.orderEvents().single()
        // The server records the order id, the event type in lowercase ("permission_update") and
        // the permission "always".
        assertEquals(openId, event.get("orderId").asInt)
        assertEquals("permission_update", event.get("eventType").asString)
        assertEquals("always", event.get("locationPermission").asString)

        // An order the customer does not have is refused with the server's status.
        var refused: SdkError? = null
        // Order 99_999 was never created; the callback receives the server's 404 as the SdkError
        // code.
        FlyBuyCore.orders.event(OrderEventInfo(99_999, OrderEventType.LOCATION_UPDATE)) { refused = it }
        waitUntil("refusal") { refused != null }
        assertEquals(404, refused!!.code)
    }

    @Test
    fun sitesFetchAnswersTheSitesOfTheRegion() {
        configure()
        // Near carries a 200 m geofence; Far is one degree of latitude north, about 111 km, far
        // outside the 1000 m region.
        val near = server.addSite(json("""{"name":"Near","latitude":"40.0","longitude":"-75.0",
            "geofence":{"latitude":40.0,"longitude":-75.0,"radius":200.0}}"""))
        server.addSite(json("""{"name":"Far","latitude":"41.0","longitude":"-75.0"}"""))
        var sites: List<com.radiusnetworks.flybuy.sdk.data.room.domain.Site>? = null
        // The region's center is 0.001 degrees, about 111 m, north of Near; 1 and 10 are the last
        // two paging arguments.
        FlyBuyCore.sites.fetch(CircularRegion(40.001, -75.0, 1000f), 1, 10) { s, _ -> sites = s }
        waitUntil("sites") { sites != null }
        assertEquals(listOf(near), sites!!.map { it.id })
        // The geofence JSON becomes a CircularRegion whose radius is the Float 200f.
        assertEquals(CircularRegion(40.0, -75.0, 200f), sites!![0].geofence)
    }

    @Test
    fun loggingWritesToAndroidLog() {
        ShadowLog.clear()
        // The asserts expect the tag to be this class's simple name; a true first argument
        // prefixes the message with "[verbose]", and the exception's class and message are
        // appended.
        logi(false, "core ready")
        loge(true, IllegalStateException("boom"), "failed")
        val logs = ShadowLog.getLogsForTag("FlyBuyCoreTest")
        assertEquals(Log.INFO, logs[0].type)
        assertEquals("core ready", logs[0].msg)
        assertEquals(Log.ERROR, logs[1].type)
        assertTrue(logs[1].msg.startsWith("[verbose] failed") && logs[1].msg.contains("IllegalStateException: boom"))
    }

    private companion object {
        /**
         * Parsed with UUID.fromString, so it must keep valid UUID form.
         */
        const val BEACON = "7e1a1b2c-0000-4000-8000-000000000001"
    }
}
