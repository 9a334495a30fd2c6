/*
 * Drives NotifyManager end to end under Robolectric. Each test starts it through startNotify, then
 * triggers sync, geofence entry, beacon scan results, notification taps or workers. The checks
 * read the NotifyDatabase, the registered geofence request ids, the posted notifications and what
 * StandInServer recorded. Campaign geofences are keyed "campaignId:siteId", and the V1 calls key
 * them by the plain site id. Work finishes off the test thread, so checks wait with waitUntil and
 * read Room through runBlocking; tearDown calls forgetNotify after each test.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequestData
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.notify.analytics.AnalyticsSyncWorker
import com.radiusnetworks.flybuy.sdk.notify.beacon.BeaconScanner
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignRepositoryImpl
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyErrorType
import com.radiusnetworks.flybuy.sdk.notify.geofence.createNotifications
import com.radiusnetworks.flybuy.sdk.notify.model.NotificationEventType
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.sync.SyncWorker
import com.radiusnetworks.flybuy.sdk.notify.util.setLastRequestTime
import com.radiusnetworks.flybuy.sdk.notify.util.lastNotifySyncTime
import com.radiusnetworks.flybuy.sdk.notify.util.setSyncTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Instant
import standin.StandInServer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NotifyFlowTest {
    @After
    fun tearDown() = forgetNotify()

    /**
     * Getters, so each use looks up the shared server and the current NotifyManager's database
     * instead of capturing them when the test object is built.
     */
    private val server get() = StandInServer.shared()
    private val db get() = NotifyDatabase.getInstance(NotifyManager.getInstance().applicationContext)
    /**
     * The request ids registered for this application, compared against the "campaignId:siteId"
     * strings below.
     */
    private val Application.geofences get() = GeofencingClient.registeredRequestIds(this)

    /**
     * getAll is called inside runBlocking, and the rows are filtered by event name.
     */
    private fun events(type: NotificationEventType) = runBlocking { db.eventDao().getAll() }.filter { it.name == type }

    /**
     * The done flag tells a sync that finished without error from one still running; the return is
     * null on success, otherwise the SdkError.
     */
    private fun sync(force: Boolean = true): SdkError? {
        var done = false
        var result: SdkError? = null
        NotifyManager.getInstance().sync(force) { result = it; done = true }
        waitUntil("sync") { done }
        return result
    }

    /**
     * Fails the test unless deliver reports true for the entry transition.
     */
    private fun Application.enter(requestId: String) =
        assertTrue(GeofencingClient.deliver(this, requestId, Geofence.GEOFENCE_TRANSITION_ENTER))

    /**
     * Matches by the notification's "android.title" extra, which is "Title <campaignId>".
     */
    private fun Application.waitForNotification(campaignId: Int) =
        waitUntil("notification $campaignId") { notifications.any { it.extras.getString("android.title") == "Title $campaignId" } }

    @Test
    fun forcedSyncStoresCampaignsAreasSitesAndRegistersGeofencesAndBeaconScan() {
        val app = startNotify()
        // A forced sync stores campaigns 1 to 4, interest area 7 with beaconMajor 258, and site
        // 11.
        assertNull(sync())
        assertEquals(listOf(1, 2, 3, 4), runBlocking { db.campaignDao().getAll() }.map { it.id }.sorted())
        assertEquals(258, runBlocking { db.areaOfInterestDao().findById(7) }?.beaconMajor)
        assertEquals(listOf(11), runBlocking { db.siteDao().getAll() }.map { it.id })
        waitUntil("geofences") { app.geofences.containsAll(listOf("1:11", "2:11")) }
        val scans = WorkManager.getInstance(app).getWorkInfosByTag("FLYBUY_NOTIFY_BEACON_SCAN_WORK")
        assertTrue(scans.get().isNotEmpty())
        // The scan work is cancelled so that onPermissionChanged has to schedule it again.
        WorkManager.getInstance(app).cancelAllWorkByTag("FLYBUY_NOTIFY_BEACON_SCAN_WORK").result.get()
        NotifyManager.getInstance().onPermissionChanged()
        waitUntil("beacon scan scheduled again") { scans.get().any { !it.state.isFinished } }
    }

    @Test
    fun onlyCurrentGeofenceApproachCampaignsGetGeofences() {
        val app = startNotify()
        // endDay is overridden to a day already past, so campaign 5 is no longer current; campaign
        // 6 keeps its default days.
        server.addNotifyCampaign(campaignJson(5, "geofence_approach", "once").apply { addProperty("endDay", "2021-01-01") })
        server.addNotifyCampaign(campaignJson(6, "geofence_approach", "once"))
        // Site 12 lists campaigns 3 and 4 (beacon-matched in
        // beaconScanResultShowsMatchingCampaigns) plus the expired 5 and the current 6.
        server.addNotifySite(json("""{"id": 12, "latitude": "37.79", "longitude": "-122.39", "campaignIds": [3, 4, 5, 6]}"""))
        assertNull(sync())
        // campaigns are registered in id order: once 6 has its geofence, the others were passed over
        waitUntil("geofence of the current campaign") { "6:12" in app.geofences }
        assertTrue(listOf("3:12", "4:12", "5:12").none { it in app.geofences })
    }

    @Test
    fun syncReportsNotEnabledNoPermissionAndNoLocation() {
        val app = startNotify(notify = false)
        // Started with notify disabled, so sync fails with NOT_ENABLED before any permission or
        // location check.
        assertEquals(NotifyErrorType.NOT_ENABLED.code, sync()?.code)

        startNotify()
        // Notify is enabled again, but without background location sync reports
        // NO_LOCATION_PERMISSION.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(NotifyErrorType.NO_LOCATION_PERMISSION.code, sync()?.code)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Permission is restored but no location is known, giving LOCATION_UNAVAILABLE; the three
        // errors are checked in this order.
        setLocation(app, null)
        assertEquals(NotifyErrorType.LOCATION_UNAVAILABLE.code, sync()?.code)
    }

    @Test
    fun geofenceEntryShowsOnceOrDailyRecordsTriggerAndRemovesGeofences() {
        val app = startNotify()
        waitUntil("geofences") { app.geofences.containsAll(listOf("1:11", "2:11")) }
        // Entering 1:11 shows campaign 1, stores a triggered event with site_id "11" and removes
        // the 1:11 geofence.
        app.enter("1:11")
        app.waitForNotification(1)
        waitUntil("triggered event") { events(NotificationEventType.notification_triggered).any { it.campaignId == 1 && it.params["site_id"] == "11" } }
        assertTrue("1:11" !in app.geofences)
        app.enter("2:11")
        app.waitForNotification(2)
        // reloading after a fetch keeps the trigger history of the current campaigns
        runBlocking { CampaignRepositoryImpl(db).reloadCampaigns() }
        assertTrue(runBlocking { db.triggerEventDao().getTriggerEventsForCampaign(1) }.isNotEmpty())

        // shown once: no geofence again; a daily campaign shown yesterday gets its geofence back
        runBlocking { listOf(1, 2).forEach { db.triggerEventDao().upsertLastTriggered(it, Instant.now().minusSeconds(86400 * 2)) } }
        // Rebuilds the geofences from the stored campaigns and their trigger history.
        NotifyManager.getInstance().createNotifications()
        waitUntil("daily geofence back") { "2:11" in app.geofences }
        assertTrue("1:11" !in app.geofences)
    }

    @Test
    fun openOrderDefersCampaignsThatDeferOnPickup() {
        val app = startNotify()
        // The blocking call runs on its own thread, and join waits for it, so the customer token
        // is set before the order is seeded.
        thread { FlyBuyApi.createCustomer(CreateCustomerRequest(CreateCustomerRequestData("Ann", "555-0100", null, null, null, true, true))) }.join()
        server.addOrder(FlyBuyApi.customerApiToken, json("""{"partnerIdentifier": "o-1"}"""))
        // Fetching the open order marks campaign 2 deferred, while campaign 1 stays active.
        FlyBuyCore.orders.fetch()
        waitUntil("deferred") { runBlocking { db.campaignDao().findById(2) }?.isDeferred == true }
        assertEquals(false, runBlocking { db.campaignDao().findById(1) }?.isDeferred)
        assertNull(sync()) // campaigns fetched again stay deferred while the order is open
        // Campaigns 1 and 2 in id order: only 2 is deferred.
        assertEquals(listOf(false, true), runBlocking { db.campaignDao().getAll() }.filter { it.id <= 2 }.sortedBy { it.id }.map { it.isDeferred })
        waitUntil("geofences") { app.geofences.containsAll(listOf("1:11", "2:11")) }
        // Both geofences are entered, but only campaign 1 posts a notification, since campaign 2
        // is deferred.
        app.enter("2:11")
        app.enter("1:11")
        app.waitForNotification(1)
        assertTrue(app.notifications.none { it.extras.getString("android.title") == "Title 2" })
    }

    @Test
    fun beaconScanResultShowsMatchingCampaigns() {
        val app = startNotify()
        // Major 999 at minor 11 shows campaign 3 but not 4; major 258, interest area 7's
        // beaconMajor, then shows campaign 4.
        BeaconScanner.handleScanResult(scanResult(BEACON_UUID, major = 999, minor = 11))
        app.waitForNotification(3)
        assertTrue(app.notifications.none { it.extras.getString("android.title") == "Title 4" })
        BeaconScanner.handleScanResult(scanResult(BEACON_UUID, major = 258, minor = 11))
        app.waitForNotification(4)
    }

    @Test
    fun handleNotificationRecordsClickOpensDeepLinkAndReturnsMetadata() {
        val app = startNotify()
        waitUntil("geofence") { "1:11" in app.geofences }
        app.enter("1:11")
        app.waitForNotification(1)
        // contentIntent is a PendingIntent; its shadow returns the Intent it wraps.
        val intent = shadowOf(app.notifications.first { it.extras.getString("android.title") == "Title 1" }.contentIntent).savedIntent
        assertEquals(mapOf("campaign" to "1"), NotifyManager.getInstance().handleNotification(intent))
        waitUntil("click event") { events(NotificationEventType.notification_clicked).any { it.campaignId == 1 } }
        assertEquals("app://deals/1", shadowOf(app).nextStartedActivity.dataString)
        assertNull(NotifyManager.getInstance().handleNotification(Intent()))
    }

    @Test
    fun analyticsWorkerUploadsInBatchesDeletesAndFollowsErrorCode() {
        val app = startNotify()
        // Five triggered events for campaign ids 0 to 4, with no site.
        repeat(5) { NotifyManager.getInstance().notifyEventOperation.trackNotificationTriggered(it, null) }
        waitUntil("stored events") { events(NotificationEventType.notification_triggered).size == 5 }
        val requests = server.requestCount("/api/v1/notify/events")
        assertEquals(ListenableWorker.Result.success(), runWorker(app, AnalyticsSyncWorker::class.java))
        // The five events take three uploads, so no single upload carried all of them; afterwards
        // the server holds all five and the table is empty.
        assertEquals(3, server.requestCount("/api/v1/notify/events") - requests)
        assertEquals(5, server.notifyEvents().size)
        assertTrue(runBlocking { db.eventDao().getAll() }.isEmpty())

        NotifyManager.getInstance().notifyEventOperation.trackNotificationClicked(1, "11")
        waitUntil("stored click") { events(NotificationEventType.notification_clicked).isNotEmpty() }
        FlyBuyApi.initialize("", server.baseUrl(), app.cacheDir) // no app token: the server answers 401
        try {
            // On the 401 the worker returns retry and keeps the stored click; finally restores the
            // app token even when the assertion fails.
            assertEquals(ListenableWorker.Result.retry(), runWorker(app, AnalyticsSyncWorker::class.java))
        } finally {
            FlyBuyApi.initialize(APP_TOKEN, server.baseUrl(), app.cacheDir)
        }
        assertEquals(1, runBlocking { db.eventDao().getAll() }.size)
    }

    @Test
    fun bootReceiverSchedulesPeriodicSyncAndSyncWorkerSyncs() {
        val app = startNotify()
        val work = WorkManager.getInstance(app)
        // A new query on each call, keeping only unfinished sync work.
        val syncWork = { work.getWorkInfosByTag("FLYBUY_NOTIFY_SYNC_WORK").get().filter { !it.state.isFinished } }
        waitUntil("sync work scheduled by configure") { syncWork().isNotEmpty() }
        work.cancelAllWorkByTag("FLYBUY_NOTIFY_SYNC_WORK").result.get()
        // Pruning removes the finished records, so only the boot broadcast can make the list
        // non-empty again.
        work.pruneWork().result.get()
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitUntil("sync work scheduled at boot") { syncWork().isNotEmpty() }

        // 2 × 86_400_000 ms is two days; both the sync time and the last request time are set back
        // so the worker treats the sync as due.
        val twoDaysAgo = System.currentTimeMillis() - 2 * 86_400_000L
        app.setSyncTime(twoDaysAgo)
        app.setLastRequestTime(twoDaysAgo)
        val fetches = server.requestCount("/api/v1/notify/campaigns")
        assertEquals(ListenableWorker.Result.success(), runWorker(app, SyncWorker::class.java))
        waitUntil("campaigns fetched") { server.requestCount("/api/v1/notify/campaigns") > fetches }
        // The worker counts as having synced only once the stored sync time moves past the value
        // set above.
        waitUntil("synced") { app.lastNotifySyncTime > twoDaysAgo }
    }

    @Test
    fun deprecatedV1CallsAddGeofencesShowTheirNotificationAndClear() {
        val app = startNotify()
        // Two V1 sites with geofences of 200 m and 100 m, both inside the 1000 m region.
        val siteId = server.addSite(json("""{"name": "Store", "latitude": "37.79", "longitude": "-122.39",
            "geofence": {"latitude": 37.79, "longitude": -122.39, "radius": 200.0}}"""))
        val otherId = server.addSite(json("""{"name": "Other", "latitude": "37.791", "longitude": "-122.39",
            "geofence": {"latitude": 37.791, "longitude": -122.39, "radius": 100.0}}"""))
        val manager = NotifyManager.getInstance()
        val info = NotificationInfo("V1 title", "V1 message", mapOf("k" to "v"))
        var sites: List<Site>? = null
        manager.createForSitesInRegion(CircularRegion(37.79, -122.39, 1000f), info) { found, error ->
            assertNull(error)
            sites = found
        }
        // V1 geofences use the plain site id as their request id.
        waitUntil("V1 geofences") { sites != null && "$siteId" in app.geofences && "$otherId" in app.geofences }
        assertEquals(setOf(siteId, otherId), sites?.map { it.id }?.toSet())

        // the first site added, not the last, is the one entered
        val entered = sites!!.first().id
        assertTrue(GeofencingClient.deliver(app, "$entered", Geofence.GEOFENCE_TRANSITION_ENTER))
        waitUntil("V1 notification") { app.notifications.any { it.extras.getString("android.title") == "V1 title" } }
        val intent = shadowOf(app.notifications.first { it.extras.getString("android.title") == "V1 title" }.contentIntent).savedIntent
        // The tap intent is recognised as a notify intent, carries the info's metadata as extras
        // and names the entered site.
        assertTrue(manager.isFlybuyNotifyIntent(intent))
        assertEquals("v", intent.getStringExtra("k"))
        assertEquals("$entered", intent.getStringExtra("extra_notify_site_id"))

        var tooMany: SdkError? = null
        // The list repeats one site six times and is still refused, so the limit counts list
        // entries, not distinct sites.
        manager.createForSites(List(6) { sites!!.first() }, info) { tooMany = it }
        assertEquals(NotifyErrorType.REACHED_THE_MAXIMUM_NUMBER_OF_SITES.code, tooMany?.code)
        var cleared = false
        // The callback receives null on success; the wait also needs both V1 geofences removed.
        manager.clear { cleared = it == null }
        waitUntil("V1 cleared") { cleared && app.geofences.none { it == "$siteId" || it == "$otherId" } }
    }
}
