/*
 * Tests Notify rules under Robolectric: whether a campaign is within its schedule window, the scan
 * filters and identifiers built for beacon regions, which regions the synced campaigns yield, and
 * the upgrade of a version-1 database. The first test needs only a locally built Campaign. The
 * second also calls startNotify to seed StandInServer and sync, then reads regions from the
 * NotifyManager singleton's notifyOperation. The third writes an old database file by hand before
 * NotifyDatabase opens it. forgetNotify runs after every test, so no Notify singleton or
 * WorkManager carries into the next one.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.database.sqlite.SQLiteDatabase
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.notify.beacon.toBeaconIdentifiers
import com.radiusnetworks.flybuy.sdk.notify.beacon.toScanFilter
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignNotification
import com.radiusnetworks.flybuy.sdk.notify.model.NotifyBeaconRegion
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.room.domain.isWithinSchedule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class NotifyRulesTest {
    @After
    fun tearDown() = forgetNotify()

    /**
     * Builds a daily beacon_site campaign with id 1. Only the start and end days vary, passed as
     * the yyyy-MM-dd strings that LocalDate.toString produces.
     */
    private fun campaign(start: LocalDate, end: LocalDate) = Campaign(
        1, null, NotifyCampaignTargetingType.beacon_site, start.toString(), end.toString(), NotifyRepeatability.daily,
        null, CampaignContent(CampaignNotification("t", "m"), null, null), deferOnPickup = false, isDeferred = false
    )

    @Test
    fun scheduleWindowIncludesFirstAndLastDay() {
        // Taken once, so all four cases compare against the same day even if the clock passes
        // midnight during the test.
        val today = LocalDate.now()
        // A window of one day that starts and ends today still matches, so both bounds are
        // inclusive.
        assertTrue(campaign(today, today).isWithinSchedule())
        assertTrue(campaign(today.minusDays(3), today.plusDays(3)).isWithinSchedule())
        // A window ending yesterday and one starting tomorrow both fail. Days just outside either
        // bound are excluded.
        assertFalse(campaign(today.minusDays(3), today.minusDays(1)).isWithinSchedule())
        assertFalse(campaign(today.plusDays(1), today.plusDays(3)).isWithinSchedule())
    }

    @Test
    fun beaconRegionsFilterOnUuidAndTheMajorOfTheirArea() {
        val uuid = UUID.fromString(BEACON_UUID)
        // Campaign 4 gets a region with major 258 and no minor, so its filter should accept any
        // minor under that uuid and major.
        val area = NotifyBeaconRegion(4, uuid, 258, null).toScanFilter()
        assertTrue(area.matches(scanResult(BEACON_UUID, 258, 1)))
        // 258, 259 and 260 are 0x0102, 0x0103 and 0x0104, differing only in the low byte. Each
        // miss shows that byte of the major is compared.
        assertFalse(area.matches(scanResult(BEACON_UUID, 259, 1)))
        assertFalse(area.matches(scanResult(BEACON_UUID, 260, 1)))
        assertFalse(area.matches(scanResult(UUID.randomUUID().toString(), 258, 1)))
        // A region with neither major nor minor matches any values under the uuid, here major 7
        // and minor 9.
        assertTrue(NotifyBeaconRegion(3, uuid, null, null).toScanFilter().matches(scanResult(BEACON_UUID, 7, 9)))
        // Minor 513 is 0x0201. toBeaconIdentifiers must read uuid, major and minor back from the
        // same bytes that scanResult wrote.
        val ids = scanResult(BEACON_UUID, 258, 513).toBeaconIdentifiers()!!
        assertEquals(listOf(uuid, 258, 513), listOf(ids.uuid, ids.major, ids.minor))

        // regions come from the pending beacon campaigns; a shown one-time campaign drops out
        startNotify()
        // Of the seeded campaigns, 3 (beacon_site, no area) and 4 (area 7, whose beaconMajor is
        // 258) give regions; the geofence campaigns 1 and 2 give none. The list is sorted because
        // the test does not rely on buildBeaconRegions' order.
        val operations = NotifyManager.getInstance().notifyOperation
        assertEquals(
            listOf(NotifyBeaconRegion(3, uuid, null, null), NotifyBeaconRegion(4, uuid, 258, null)),
            operations.buildBeaconRegions().sortedBy { it.campaignId }
        )
        // Campaign 3 is seeded as daily, so only campaign 4, seeded as once, is expected to leave
        // the list.
        operations.markCampaignShown(4)
        assertEquals(listOf(3), operations.buildBeaconRegions().map { it.campaignId })
    }

    @Test
    fun migrationFrom1To3KeepsTriggerHistory() {
        val app = RuntimeEnvironment.getApplication()
        // Clears the cached NotifyDatabase so that getInstance below opens the hand-written file.
        resetNotify()
        // openOrCreateDatabase needs the databases directory to exist before it can create the
        // file.
        val file = app.getDatabasePath("notify_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `campaigns` (`id` INTEGER NOT NULL, `interestAreaId` INTEGER, `targetingType` TEXT NOT NULL, `startDay` TEXT NOT NULL, `endDay` TEXT NOT NULL, `repeatability` TEXT NOT NULL, `geofenceRadiusMeters` INTEGER, `content` TEXT NOT NULL, `beaconTriggeredAt` TEXT, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `sites` (`id` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `latitude` TEXT NOT NULL, `longitude` TEXT NOT NULL, `campaignIds` TEXT NOT NULL, `beaconMinor` INTEGER, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `areas_of_interest` (`id` INTEGER NOT NULL, `beaconMajor` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `events` (`guid` TEXT NOT NULL, `name` TEXT NOT NULL, `occurredAt` TEXT NOT NULL, `campaignId` INTEGER NOT NULL, `params` TEXT NOT NULL, PRIMARY KEY(`guid`))")
            val content = """{"notification":{"title":"Old","message":"M"},"metadata":{"a":"b"}}"""
            // Campaign 5 has a trigger time and campaign 6 has none; the content JSON is bound as
            // an argument instead of being quoted inline.
            db.execSQL("INSERT INTO campaigns VALUES (5, NULL, 'beacon_site', '2020-01-01', '2099-12-31', 'once', NULL, ?, '2024-05-01T10:00:00Z')", arrayOf(content))
            db.execSQL("INSERT INTO campaigns VALUES (6, NULL, 'beacon_site', '2020-01-01', '2099-12-31', 'daily', NULL, ?, NULL)", arrayOf(content))
            // Marking the file as version 1 makes Room run its migrations when NotifyDatabase
            // opens it.
            db.version = 1
        }
        val notifyDb = NotifyDatabase.getInstance(app)
        runBlocking {
            val history = notifyDb.triggerEventDao().getTriggerEventsForCampaign(5)
            // The single beaconTriggeredAt value of campaign 5 must come back as exactly one
            // trigger event with that instant; the NULL of campaign 6 must give no event.
            assertEquals(listOf(Instant.parse("2024-05-01T10:00:00Z")), history.map { it.lastTriggeredAt })
            assertTrue(notifyDb.triggerEventDao().getTriggerEventsForCampaign(6).isEmpty())
            val migrated = notifyDb.campaignDao().findById(5)!!
            // Migrated rows get false for both new flags, and the old content JSON still parses,
            // keeping its title.
            assertEquals(listOf(false, false, "Old"), listOf(migrated.deferOnPickup, migrated.isDeferred, migrated.content.notification.title))
        }
    }
}
