/*
 * Runs MainApplication as a process started without an activity. The server is seeded once for the
 * class with a Notify-enabled app, campaign 1 and site 11. With location permissions granted and a
 * location set near the site, running SyncWorker must lead to geofence "1:11" being registered. A
 * delivered enter transition must then post the "Title 1" notification and store a
 * notification_triggered event for campaign 1 in NotifyDatabase, each awaited with waitUntil.
 */
package com.sellerel.mscriptssampleapp

import android.Manifest
import androidx.work.ListenableWorker
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.radiusnetworks.flybuy.sdk.notify.appJson
import com.radiusnetworks.flybuy.sdk.notify.campaignJson
import com.radiusnetworks.flybuy.sdk.notify.forgetNotify
import com.radiusnetworks.flybuy.sdk.notify.json
import com.radiusnetworks.flybuy.sdk.notify.model.NotificationEventType
import com.radiusnetworks.flybuy.sdk.notify.notifications
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.runWorker
import com.radiusnetworks.flybuy.sdk.notify.setLocation
import com.radiusnetworks.flybuy.sdk.notify.waitUntil
import com.radiusnetworks.flybuy.sdk.sync.SyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer

/** A process that Android starts without the activity, as for a geofence transition or periodic work. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class MainApplicationTest {
    /**
     * forgetNotify after each test, so Notify state does not carry over.
     */
    @After
    fun tearDown() = forgetNotify()

    @Test
    fun processStartedWithoutActivityShowsGeofenceCampaignAndSyncsConfig() {
        val app = RuntimeEnvironment.getApplication()
        // Fine and background together give the ALWAYS state that allows tracking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // About 0.0001 degrees off site 11 in each direction, which is roughly 11 m north and 9 m
        // east, so about 14 m away.
        setLocation(app, 37.7901, -122.3901)

        // the core's periodic config sync; the config it fetches starts the Notify sync
        assertEquals(ListenableWorker.Result.success(), runWorker(app, SyncWorker::class.java))
        // SyncWorker must succeed, and the geofence then appears under "1:11", pairing campaign 1
        // with site 11 as seeded.
        waitUntil("geofence") { "1:11" in GeofencingClient.registeredRequestIds(app) }

        // Sends the registered PendingIntent with an enter transition; false would mean no
        // geofence is kept under that id.
        assertTrue(GeofencingClient.deliver(app, "1:11", Geofence.GEOFENCE_TRANSITION_ENTER))
        waitUntil("notification") { app.notifications.any { it.extras.getString("android.title") == "Title 1" } }
        // A lambda so that each poll reads the database again, with runBlocking letting the test
        // thread call the DAO's getAll.
        val events = { runBlocking { NotifyDatabase.getInstance(app).eventDao().getAll() } }
        waitUntil("triggered event") { events().any { it.name == NotificationEventType.notification_triggered && it.campaignId == 1 } }
    }

    companion object {
        /** Seeds the stand-in on the port of the app's settings before the process starts. */
        @BeforeClass
        @JvmStatic
        fun seedServer() {
            // Runs once before the class, so the server holds this app, campaign and site when
            // MainApplication starts for the test.
            StandInServer.shared().apply {
                reset()
                setApp(appJson(notify = true))
                addNotifyCampaign(campaignJson(1, "geofence_approach", "once"))
                // Site 11 lists campaign 1 and gives its coordinates as strings in the JSON.
                addNotifySite(json("""{"id": 11, "latitude": "37.79", "longitude": "-122.39", "campaignIds": [1]}"""))
            }
        }
    }
}
