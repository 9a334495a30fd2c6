/*
 * Checks the util helpers and the location permission state under Robolectric's application. It
 * covers the date checks on Calendar and Instant and the big-endian conversion of Int, Long and
 * UUID to bytes and back. It also covers the timing rule for config sync and a stable app instance
 * id. The permission test grants permissions through the shadow application one step at a time,
 * and each step asserts the permission state and Bluetooth checks that the permissions so far
 * give.
 */
package com.radiusnetworks.flybuy.sdk.util

import android.Manifest
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.location.LocationPermissionState
import com.radiusnetworks.flybuy.sdk.data.location.isLocationTrackingAllowed
import java.util.Calendar
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Duration
import org.threeten.bp.Instant

/** The rules of the util helpers and of the location permission state. */
@RunWith(RobolectricTestRunner::class)
class CoreUtilTest {
    /**
     * Robolectric's application for the test, used by helpers that read or write app state.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun isTodayIsTrueOnlyForTheCurrentDate() {
        assertTrue(Calendar.getInstance().isToday())
        assertFalse(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.isToday())
        // A year back keeps the day of the year but still fails, so the year counts as well as the
        // day.
        assertFalse(Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.isToday())
        assertTrue(Instant.now().isToday())
        // Two days back rather than one keeps the instant off today's local date even across a
        // 25-hour daylight-saving day.
        assertFalse(Instant.now().minus(Duration.ofDays(2)).isToday())
    }

    @Test
    fun bytesAreBigEndian() {
        // 258 is 0x0102, so the four big-endian bytes are 0, 0, 1, 2, and 256L gives eight bytes
        // ending 1, 0.
        assertArrayEquals(byteArrayOf(0, 0, 1, 2), 258.toByteArray())
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 0, 0, 1, 0), 256L.toByteArray())
        // Each byte of this UUID equals its 1-based position, so bytes 1 to 16 show the most
        // significant half first, then the least.
        val uuid = UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10")
        val bytes = uuid.toByteArray()
        assertArrayEquals(ByteArray(16) { (it + 1).toByte() }, bytes)
        // Offsets 4 to 7 hold 5, 6, 7, 8, which read big-endian give 0x05060708.
        assertEquals(0x05060708, bytes.getIntAt(4))
        // Longs read at offsets 0 and 8 rebuild the same UUID, so getLongAt undoes the UUID byte
        // order.
        assertEquals(uuid, UUID(bytes.getLongAt(0), bytes.getLongAt(8)))
    }

    @Test
    fun configSyncIsDueWhenNoneIsRecordedOrTheLastIsOldOrInTheFuture() {
        // No sync time is recorded at the start, so a sync is due.
        assertTrue(needConfigSync(app))
        val now = System.currentTimeMillis()
        setLastConfigSyncTime(app, now)
        assertFalse(needConfigSync(app))
        // Two hours back (7,200,000 ms) counts as old, while a time just recorded does not, so the
        // limit lies somewhere between.
        setLastConfigSyncTime(app, now - 2 * 60 * 60 * 1000L)
        assertTrue(needConfigSync(app))
        // A recorded time one minute ahead also makes a sync due instead of counting as recent.
        setLastConfigSyncTime(app, now + 60_000)
        assertTrue(needConfigSync(app))
    }

    @Test
    fun appInstanceIdIsStable() {
        val id = app.appInstanceId
        assertEquals(id, app.appInstanceId)
        assertNotEquals("", id)
    }

    @Test
    fun locationPermissionStateFollowsTheGrantedPermissions() {
        // The state is read through FlyBuyCore, so it is configured first; nothing here waits on
        // the local URL.
        FlyBuyCore.configure(app, "token", "http://localhost:8089/api/v1/")
        // Robolectric grants no runtime permission by default, so the state starts as DENIED.
        assertEquals(LocationPermissionState.DENIED, FlyBuyCore.currentLocationPermissionState())
        assertFalse(LocationPermissionState.DENIED.isLocationTrackingAllowed())
        assertFalse(app.hasBluetoothScanPermission())

        // Fine location alone maps to WHEN_IN_USE, and the fine-and-background check stays false.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(LocationPermissionState.WHEN_IN_USE, FlyBuyCore.currentLocationPermissionState())
        assertFalse(app.hasFineAndBackgroundLocationPermissions())

        // Background on top of fine gives ALWAYS, the state that allows tracking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(LocationPermissionState.ALWAYS, FlyBuyCore.currentLocationPermissionState())
        assertTrue(LocationPermissionState.ALWAYS.isLocationTrackingAllowed())

        // The scan check passes with BLUETOOTH_SCAN, while the advertise-connect check stays false
        // until BLUETOOTH_CONNECT is granted as well.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        assertTrue(app.hasBluetoothScanPermission())
        assertFalse(app.hasBluetoothAdvertiseConnectPermission())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertTrue(app.hasBluetoothAdvertiseConnectPermission())
    }
}
