/*
 * Robolectric tests for pickup. They cover the location foreground service and permission events
 * driven by open orders, location and ETA reports to StandInServer, the ETA cache expiry rule, how
 * config becomes a location filter, the choice of the closest order, and the beacon scan filter.
 * setUp resets the server and FlyBuyCore, configures FlyBuyCore and PickupManager against the
 * server, waits for config, and points EtaCalculator at the same server with an empty cache.
 * tearDown destroys started services and detaches the manager's open-orders observer. The order
 * tests go through openOrder, which waits until the SDK lists the new order as open.
 */
package com.radiusnetworks.flybuy.sdk.pickup

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Observer
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.model.AndroidPickupLocationFilter
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequestData
import com.radiusnetworks.flybuy.api.model.OrderData
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.order.toOrder
import com.radiusnetworks.flybuy.sdk.data.room.domain.BeaconRegion
import com.radiusnetworks.flybuy.sdk.notify.BEACON_UUID
import com.radiusnetworks.flybuy.sdk.notify.scanResult
import com.radiusnetworks.flybuy.sdk.pickup.data.getDefault
import com.radiusnetworks.flybuy.sdk.pickup.data.toLocationFilter
import com.radiusnetworks.flybuy.sdk.pickup.eta.EtaCalculator
import com.radiusnetworks.flybuy.sdk.pickup.eta.EtaData
import com.radiusnetworks.flybuy.sdk.pickup.extensions.findClosestOrder
import com.radiusnetworks.flybuy.sdk.pickup.extensions.toScanFilter
import com.radiusnetworks.flybuy.sdk.pickup.service.LocationService
import com.radiusnetworks.flybuy.sdk.resetCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.StandInServer
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PickupManagerTest {
    private val server = StandInServer.shared()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every service this class starts, kept so tearDown can destroy each one.
     */
    private val services = mutableListOf<ServiceController<LocationService>>()

    @Before
    fun setUp() {
        server.reset()
        resetCore(app)
        // Clears the customer token of an earlier test before openOrder creates a new customer.
        FlyBuyApi.customerApiToken = ""
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Sets etaMinimumCacheIntervalSeconds to 60, the minimum behind the cached ETA in the
        // second location test, and a filter with a proximity of 2000 m.
        server.setApp(json("""{"id":1,"googleMapsApiKey":"AIzaStandIn","etaMinimumCacheIntervalSeconds":60,
            "androidPickupLocationFilter":{"proximityToSite":2000,"intervalSeconds":0,"priority":"high_accuracy","smallestDisplacement":0}}"""))
        FlyBuyCore.configure(app, "test-app-token", server.baseUrl())
        PickupManager.getInstance().configure(app)
        waitUntil("config") { FlyBuyCore.config.current?.data?.googleMapsApiKey != null }
        // Gives background work time to post, then runs what it posted on the main looper.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        // Registering the listener replayed the previous test's open orders: start from a clean state.
        FlyBuyCore.lastLocationPermissionState = null
        // Clears started services so nextStartedService sees only starts made by this test.
        shadowOf(app).clearStartedServices()
        // The Maps setting names port 8089; the shared stand-in may run elsewhere.
        EtaCalculator.initialize("AIzaStandIn", "http://127.0.0.1:${server.port()}")
        // Empties EtaCalculator's private cache, so the first ETA in a test is requested from the
        // server and counted by requestCount.
        etaField("cache").let { (it.get(EtaCalculator) as MutableMap<*, *>).clear() }
    }

    @After
    fun tearDown() {
        // Destroying the controllers tears down the services they built.
        services.forEach { it.destroy() }
        // Later test classes share FlyBuyCore: leave no pickup listener on it.
        @Suppress("UNCHECKED_CAST")
        val observer = PickupManager::class.java.getDeclaredField("openOrdersObserver")
            .apply { isAccessible = true }.get(PickupManager.getInstance()) as Observer<List<com.radiusnetworks.flybuy.sdk.data.room.domain.Order>>
        FlyBuyCore.orders.removeOpenOrdersChangeListener(observer)
    }

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    private fun etaField(name: String) = EtaCalculator::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Same polling as the shared helper but with a 5-second default and a 10 ms pause.
     */
    private fun waitUntil(what: String, seconds: Int = 5, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A customer with one open order at a site at 40.0, -75.0; returns the order id once it is open locally. */
    private fun openOrder(tracking: Boolean): Int {
        // addOrder below reads FlyBuyApi.customerApiToken after this call to attach the order to
        // the customer.
        FlyBuyApi.createCustomer(CreateCustomerRequest(CreateCustomerRequestData("Ann", "555-0100", "Sedan", "Blue", "ABC1", true, true)))
        val siteId = server.addSite(json("""{"name":"North","latitude":"40.0","longitude":"-75.0","prearrivalSeconds":120}"""))
        val id = server.addOrder(FlyBuyApi.customerApiToken, json("""{"siteId":$siteId,"locationTrackingEnabled":$tracking}"""))
        FlyBuyCore.orders.fetch()
        // Ids restart after a reset: match the tracking flag too, not to take the last test's order.
        waitUntil("open order") { FlyBuyCore.orders.open.map { it.id to it.locationTrackingEnabled } == listOf(id to tracking) }
        return id
    }

    /**
     * Order events recorded by the server whose eventType equals type.
     */
    private fun events(type: String) = server.orderEvents().filter { it.get("eventType").asString == type }

    /**
     * Creates the service and sends it one start command, keeping the controller for tearDown.
     */
    private fun startService(): ServiceController<LocationService> =
        Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).also { services += it }

    /**
     * Longitude is fixed at -75.0, the site's longitude, so only the latitude moves the distance.
     * Both wall-clock and elapsed-realtime stamps are set.
     */
    private fun location(latitude: Double, accuracy: Float = 10f) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = -75.0
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun openTrackingOrderStartsForegroundServiceAndReportsPermissionOnce() {
        val orderId = openOrder(tracking = true)
        // The open-orders listener refreshed the location state.
        waitUntil("permission event") { events("permission_update").isNotEmpty() }
        // A second refresh with unchanged permissions must not add an event; the sleep and idle
        // let any such report arrive before the count.
        PickupManager.getInstance().refreshLocationState()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        val permissionEvents = events("permission_update")
        assertEquals(1, permissionEvents.size)
        assertEquals(orderId, permissionEvents[0].get("orderId").asInt)
        // ACCESS_BACKGROUND_LOCATION was granted in setUp alongside fine location, and the event
        // reports "always".
        assertEquals("always", permissionEvents[0].get("locationPermission").asString)

        // The intent the manager started, given to a service built from it so its foreground
        // notification can be checked.
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1).also { services += it }.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notif_flybuy_pickup_service_title), shadowOf(notification).contentTitle)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun locationNearClosestOrderReportsLocationAndEtaThenUsesCachedEta() {
        val orderId = openOrder(tracking = true)
        startService()
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.simulateLocation(location(41.0)) // about 111 km away: beyond the filter's 2000 m
        locationManager.simulateLocation(location(40.01)) // about 1.1 km away
        waitUntil("location event", seconds = 10) { events("location_update").isNotEmpty() }
        // single() fails if the 41.0 fix had also produced an event, so only the fix within 2000 m
        // was reported.
        val first = events("location_update").single()
        assertEquals(orderId, first.get("orderId").asInt)
        assertEquals("40.01", first.get("latitude").asString)
        assertTrue(first.get("etaSeconds").asInt > 0)

        // Within the cache expiry (at least the 60 s minimum) the ETA is not asked again.
        locationManager.simulateLocation(location(40.005))
        waitUntil("second location event", seconds = 10) { events("location_update").size == 2 }
        // The second report carries no etaSeconds, and the directions endpoint was called only
        // once.
        assertNull(events("location_update")[1].get("etaSeconds"))
        assertEquals(1, server.requestCount("/maps/api/directions"))
    }

    @Test
    fun serviceStopsItselfWithoutTrackingOrder() {
        openOrder(tracking = false)
        waitUntil("permission event") { events("permission_update").isNotEmpty() }
        // An order without tracking starts no service, and a service started by hand stops itself.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(shadowOf(startService().get()).isStoppedBySelf)
    }

    @Test
    fun etaCacheExpiryFollowsEtaPrearrivalAndMinimum() {
        // Sets minimumCacheInterval to 120 and cacheFilterMultiplier to 0.5.
        etaField("minimumCacheInterval").set(EtaCalculator, 120)
        etaField("cacheFilterMultiplier").set(EtaCalculator, 0.5)
        @Suppress("UNCHECKED_CAST")
        val cache = etaField("cache").get(EtaCalculator) as Map<Int, EtaData>
        // Every case fits expiry = max(minimum, min(eta × multiplier, eta − 2 × prearrival)). For
        // 500 and 300: min(250, −100) = −100, raised to 120. Key 7 is the cache entry that is read
        // back.
        fun expiry(eta: Int, prearrival: Int) = EtaCalculator.updateCacheExpiry(7, eta, prearrival).let { cache[7]!!.cachedEtaExpirySeconds }
        assertEquals(400, expiry(1000, 300)) // half the ETA (500), capped by ETA - 2 x prearrival
        assertEquals(2000, expiry(4000, 300)) // half the ETA below ETA - 2 x prearrival
        assertEquals(120, expiry(500, 300)) // arriving soon: the minimum interval
        assertEquals(120, expiry(100, 300))
    }

    @Test
    fun locationFilterFromConfig() {
        // A null interval or a null priority gives no filter at all.
        assertNull(AndroidPickupLocationFilter(100, null, "low_power", 1f).toLocationFilter())
        assertNull(AndroidPickupLocationFilter(100, 1f, null, 1f).toLocationFilter())
        val filter = AndroidPickupLocationFilter(-1, 2f, "balanced_power_accuracy", 5f).toLocationFilter()!!
        // A proximity of -1 becomes Int.MAX_VALUE, and "balanced_power_accuracy" maps to the Play
        // services priority of that name.
        assertEquals(Int.MAX_VALUE, filter.proximityToSite)
        assertEquals(Priority.PRIORITY_BALANCED_POWER_ACCURACY, filter.priority)
        assertEquals(2f, filter.intervalSeconds)
        // An unknown priority string falls back to high accuracy, and the default filter's
        // proximity is 250.
        assertEquals(Priority.PRIORITY_HIGH_ACCURACY, AndroidPickupLocationFilter(10, 1f, "other", 1f).toLocationFilter()!!.priority)
        assertEquals(250, getDefault().proximityToSite)
    }

    @Test
    fun closestOrderSkipsUnlocatedSitesAndKeepsTheFirstOnTies() {
        // Orders parsed from OrderData JSON. A null latitude is written as JSON null rather than
        // as a quoted string.
        fun order(id: Int, latitude: String?) = Gson().fromJson(
            """{"id":$id,"site":{"id":$id,"latitude":${latitude?.let { "\"$it\"" }},"longitude":"-75.0"}}""",
            OrderData::class.java).toOrder()
        val here = location(40.0)
        val orders = listOf(order(1, null), order(2, "40.2"), order(3, "40.1"), order(4, "40.1"))
        // Order 1 has no latitude and is skipped. Orders 3 and 4 both sit at 40.1, nearer than 2
        // at 40.2, and 3 wins the tie because it comes first.
        assertEquals(3, orders.findClosestOrder(here)!!.id)
        assertNull(listOf(order(1, null)).findClosestOrder(here))
        assertNull(emptyList<com.radiusnetworks.flybuy.sdk.data.room.domain.Order>().findClosestOrder(here))
    }

    @Test
    fun beaconRegionFilterChecksEveryBitOfUuidMajorAndMinor() {
        // A region with major 258 (0x0102) and minor 513 (0x0201).
        val filter = BeaconRegion(UUID.fromString(BEACON_UUID), 258, 513, 1).toScanFilter()
        assertTrue(filter.matches(scanResult(BEACON_UUID, 258, 513)))
        // 260 is 0x0104 and 515 is 0x0203, so each changes only the low byte of major or minor.
        assertFalse(filter.matches(scanResult(BEACON_UUID, 260, 513)))
        assertFalse(filter.matches(scanResult(BEACON_UUID, 258, 515)))
        // Replacing the first character '3' with 'f' changes only the top four bits of the uuid.
        assertFalse(filter.matches(scanResult(BEACON_UUID.replaceFirst(BEACON_UUID[0], 'f'), 258, 513)))
    }
}
