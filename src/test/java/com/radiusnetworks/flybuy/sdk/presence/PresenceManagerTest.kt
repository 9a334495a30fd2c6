/*
 * Robolectric tests for PresenceManager and PresenceService. They cover the check that configure
 * came first, the identifier and payload length limits, the start and stop cycle through the
 * foreground service with its GATT server and advertising set, and the byte layout of the
 * advertising frame. setUp grants Bluetooth permissions, turns on the shadow adapter with multiple
 * advertisement support, and configures the shared manager with a fixed UUID. The tests do not
 * call the service directly: each manager call leaves a start intent, and runRequestedCommand
 * delivers it to a new or existing service, then idles the main looper so listener callbacks reach
 * events in order.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.exceptions.FlyBuyInitializationException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PresenceManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uuid = UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
    /**
     * Eight bytes, the length these tests use for an accepted identifier; seven is rejected.
     */
    private val identifier = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * A singleton shared by every test, so setUp configures it again each time.
     */
    private val manager = PresenceManager.getInstance()
    private val events = mutableListOf<String>()
    private val listener = object : LocatorListener {
        override fun onStarted(locator: PresenceLocator) { events += "started" }
        override fun onStopped(locator: PresenceLocator) { events += "stopped" }
        // Failures are recorded by the name of their PresenceErrorType, so assertions compare
        // strings.
        override fun onFailure(locator: PresenceLocator, error: SdkError) { events += (error as PresenceError).type.name }
        override fun onEvent(locator: PresenceLocator, type: Int) { events += "event $type" }
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        manager.configure(app, uuid)
    }

    private fun locator(payload: String? = "hello"): PresenceLocator {
        var result: PresenceLocator? = null
        // Reads the locator straight after the call, so the callback must run before
        // createLocatorWithIdentifier returns, or the !! below fails.
        manager.createLocatorWithIdentifier(identifier, payload) { locator, _ -> result = locator }
        return result!!.also { it.listener = listener }
    }

    /** Runs the PresenceService start command that the manager asked for. */
    private fun runRequestedCommand(controller: ServiceController<PresenceService>? = null): ServiceController<PresenceService> {
        val intent = shadowOf(app).nextStartedService
        assertEquals(PresenceService::class.java.name, intent.component?.className)
        // An existing controller gets the new intent through withIntent, so later commands reach
        // the same service instance.
        val c = controller?.withIntent(intent) ?: Robolectric.buildService(PresenceService::class.java, intent).create()
        c.startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return c
    }

    /**
     * The service's private GATT server, read by reflection; null when none is open.
     */
    private fun gattServer(service: PresenceService) = PresenceService::class.java.getDeclaredField("gattServer")
        .apply { isAccessible = true }.get(service) as BluetoothGattServer?

    @Test
    fun usingTheManagerBeforeConfigureThrows() {
        // Built through the private Unit constructor and never configured, unlike the shared
        // instance.
        val fresh = PresenceManager::class.java.getDeclaredConstructor(Unit::class.java)
            .apply { isAccessible = true }.newInstance(Unit)
        assertThrows(FlyBuyInitializationException::class.java) {
            fresh.createLocatorWithIdentifier(identifier) { _, _ -> }
        }
        assertThrows(FlyBuyInitializationException::class.java) { fresh.stop() }
    }

    @Test
    fun createLocatorChecksIdentifierAndPayloadLengths() {
        val errors = mutableListOf<SdkError?>()
        manager.createLocatorWithIdentifier(ByteArray(7)) { _, e -> errors += e }
        // Seven identifier bytes and a 33-character payload are each rejected with their own type
        // and a negative code, while 32 characters pass below.
        manager.createLocatorWithIdentifier(identifier, "x".repeat(33)) { _, e -> errors += e }
        assertEquals(listOf(PresenceErrorType.INVALID_PRESENCE_IDENTIFIER_LENGTH, PresenceErrorType.INVALID_PAYLOAD_LENGTH),
            errors.map { (it as PresenceError).type })
        assertTrue(errors.all { it!!.code < 0 })
        val locator = locator("x".repeat(32))
        assertArrayEquals(identifier, locator.presenceIdentifier)
        assertEquals(uuid, locator.presenceUUID)
    }

    @Test
    fun startServesGattAndAdvertisesThenStopReportsStopped() {
        val locator = locator()
        manager.start(locator)
        val controller = runRequestedCommand()
        val service = controller.get()
        // Only "started" is recorded once the command has run, and the service has a foreground
        // notification.
        assertEquals(listOf("started"), events)
        assertNotNull(shadowOf(service).lastForegroundNotification)

        val gatt = gattServer(service)!!
        val gattService = gatt.getService(uuid)
        val identifierChar = gattService.getCharacteristic(locator.identifierCharUUID)
        val payloadChar = gattService.getCharacteristic(locator.payloadCharUUID)
        assertNotNull(identifierChar)
        // The payload characteristic has read as its only property.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ, payloadChar.properties)
        // The advertising set (the 24-byte frame tested below) was requested; its data is not recorded by the shadow.
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount)

        // GATT reads answer the advertising bytes and the payload; a one-byte write is an event.
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val callback = shadowOf(gatt).gattServerCallback
        callback.onCharacteristicReadRequest(device, 1, 0, identifierChar)
        callback.onCharacteristicReadRequest(device, 2, 0, payloadChar)
        // The shadow keeps responses in the order sent: advertisingBytes for the identifier read,
        // then the payload text.
        assertArrayEquals(locator.advertisingBytes, shadowOf(gatt).responses[0])
        assertEquals("hello", String(shadowOf(gatt).responses[1]))
        shadowOf(gatt).notifyOnCharacteristicWriteRequest(device, 3, identifierChar, false, true, 0, byteArrayOf(7))
        shadowOf(gatt).notifyOnCharacteristicWriteRequest(device, 4, identifierChar, false, true, 0, byteArrayOf(7, 8))
        // The one-byte write becomes "event 7", and the two-byte write adds nothing.
        assertEquals(listOf("started", "event 7"), events)

        // A second start keeps the first locator and reports the error to its listener.
        manager.start(locator(payload = null))
        assertEquals("LOCATOR_ALREADY_STARTED", events.last())
        assertEquals(locator, manager.active)

        // stop returns null when a locator was active. The service only stops once its next
        // command runs, and the GATT server is closed.
        assertNull(manager.stop())
        runRequestedCommand(controller)
        assertEquals("stopped", events.last())
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(manager.active)
        // With nothing active, stop returns LOCATOR_NOT_STARTED instead of null.
        assertEquals(PresenceErrorType.LOCATOR_NOT_STARTED, (manager.stop() as PresenceError).type)
    }

    @Test
    fun startCommandWithoutLocatorAdvertisesNothingAndRepeatedStartRestartsAdvertising() {
        PresenceService.startAdvertising(app)
        val controller = runRequestedCommand()
        // A start command with no active locator opens no GATT server.
        assertNull(gattServer(controller.get()))

        manager.start(locator())
        runRequestedCommand(controller)
        val first = gattServer(controller.get())!!
        // Another startAdvertising closes the first GATT server and opens a new one, and "started"
        // is reported again.
        PresenceService.startAdvertising(app)
        runRequestedCommand(controller)
        assertTrue(shadowOf(first).isClosed)
        assertNotNull(gattServer(controller.get()))
        assertEquals(listOf("started", "started"), events)
    }

    @Test
    fun startWithBluetoothOffReportsDisabled() {
        shadowOf(adapter).setEnabled(false)
        manager.start(locator())
        runRequestedCommand()
        // With the adapter disabled, the listener gets BLUETOOTH_IS_DISABLED and never "started".
        assertEquals(listOf("BLUETOOTH_IS_DISABLED"), events)
    }

    @Test
    fun frameCarriesNamespaceIdentifierFlagsRssiAndVersion() {
        // All three flags give 0x07; hasPayload alone gives 0x02.
        assertEquals(0x07, computeFlags(isBatteryLow = true, hasPayload = true, isLookingForFriends = true))
        assertEquals(0x02, computeFlags(isBatteryLow = false, hasPayload = true, isLookingForFriends = false))
        val frame = buildAdvertisingFrame(locator(), 0x1FF)
        // 24 bytes: two fixed bytes, the first 8 bytes of the UUID, the 8-byte identifier, then 6
        // more (2 + 8 + 8 + 6).
        assertEquals(24, frame.size)
        assertEquals(listOf(0xBE.toByte(), 0xAC.toByte()), frame.take(2))
        val msb = java.nio.ByteBuffer.allocate(8).putLong(uuid.mostSignificantBits).array()
        assertArrayEquals(msb, frame.copyOfRange(2, 10))
        assertArrayEquals(identifier, frame.copyOfRange(10, 18))
        // Bytes 18 and 19 are 0x0002 here with the "hello" payload and 0x0000 without one. That
        // matches computeFlags giving 0x02 for hasPayload alone.
        assertArrayEquals(byteArrayOf(0, 2, 0, 0, 0xBA.toByte(), 0xFF.toByte()), frame.copyOfRange(18, 24))
        assertArrayEquals(byteArrayOf(0, 0), buildAdvertisingFrame(locator(payload = null), 1).copyOfRange(18, 20))
    }
}
