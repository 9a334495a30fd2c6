/*
 * Runs an Android service that advertises the active presence over Bluetooth LE and serves it to
 * connecting clients through a GATT server. Callers use the companion functions, which put a start
 * or stop flag in an Intent. onStartCommand reads the flag and either starts advertising and
 * enters the foreground with an ongoing notification, or tears everything down and stops the
 * service. Starting opens a GATT server with two characteristics taken from the active presence,
 * then advertises a frame built from that presence and the battery level: it uses advertising sets
 * on API 26+ devices with a 26+ target, and the legacy advertiser otherwise. Start and stop share
 * the gattServer field and the two callback objects, so a stop must pass the same callback
 * instance that the start used.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.logging.logi
import com.radiusnetworks.flybuy.sdk.logging.logwtf
import com.radiusnetworks.flybuy.sdk.util.hasBluetoothAdvertiseConnectPermission
import com.radiusnetworks.flybuy.sdk.util.targetSdkVersion

class PresenceService: Service() {

    companion object {
        /**
         * onStartCommand checks the stop flag before the start flag, so an Intent that carries
         * both only stops.
         */
        private const val EXTRA_PRESENCE_SERVICE_STOP_ADVERTISING = "extra_presence_service_stop_advertising"
        private const val EXTRA_PRESENCE_SERVICE_START_ADVERTISING = "extra_presence_service_start_advertising"

        /**
         * Start advertising the active presence locator.
         * @param context application context
         */
        fun startAdvertising(context: Context) {
            // Without BLUETOOTH_ADVERTISE or BLUETOOTH_CONNECT, the service is never started and
            // only an error is reported.
            if (context.hasBluetoothAdvertiseConnectPermission()) {
                val intent = Intent(context, PresenceService::class.java)
                intent.putExtra(EXTRA_PRESENCE_SERVICE_START_ADVERTISING, true)
                // onStartCommand sees this flag, starts advertising and then calls
                // startForegroundCompat.
                context.startService(intent)
            } else {
                // error. don't have BLUETOOTH_ADVERTISE or BLUETOOTH_CONNECT
                PresenceManager.getInstance().notifyError(PresenceError(PresenceErrorType.BLUETOOTH_INSUFFICIENT_PERMISSION))
            }
        }

        /**
         * Stop advertising without altering the Presence entity
         * @param context application context
         */
        fun stopAdvertising(context: Context) {
            // No permission check is made here: the service is started only so that onStartCommand
            // can tear down the GATT server and advertising, leave the foreground and stop itself.
            val intent = Intent(context, PresenceService::class.java)
            intent.putExtra(EXTRA_PRESENCE_SERVICE_STOP_ADVERTISING, true)
            context.startService(intent)
        }

        /**
         * Build a PendingIntent to stop the PresenceService
         */
        private fun buildStopPendingIntent(context: Context): PendingIntent =
            Intent(context, PresenceService::class.java).run {
                // FLAG_IMMUTABLE is passed only where the platform defines it (API 23+); older
                // versions get no flags.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
                putExtra(EXTRA_PRESENCE_SERVICE_STOP_ADVERTISING, true)
                // Request code 0 with the same component and extra means each call resolves to the
                // same PendingIntent, which is delivered to onStartCommand as a stop command.
                PendingIntent.getService(context, 0, this, flags)
            }
    }

    /**
     * Has no members; onBind returns one shared instance, so a bound client receives only a plain
     * Binder.
     */
    inner class PresenceBinder : Binder()

    /**
     * Built on first access, which is the first startForegroundCompat call. The channel id must
     * match the channel that onCreate creates on API 26+.
     */
    private val notification: Notification by lazy {
        NotificationCompat.Builder(this@PresenceService, "notification_channel_flybuy_presence")
            .setSmallIcon(R.drawable.ic_stat_presence_service)
            .setColor(ContextCompat.getColor(this, R.color.ic_stat_presence_service))
            .setContentTitle(getString(R.string.notif_flybuy_presence_service_title))
            .setContentText(getString(R.string.notif_flybuy_presence_service_content))
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(getString(R.string.notif_flybuy_presence_service_content))
                .setBigContentTitle(getString(R.string.notif_flybuy_presence_service_title))
            )
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setWhen(System.currentTimeMillis())
            .apply {
                // The launch intent can be null, for example when the app has no launcher
                // activity; in that case the notification simply has no tap action.
                packageManager.getLaunchIntentForPackage(applicationContext.packageName)?.apply {
                    action = "com.radiusnetworks.flybuy.ACTION_PRESENCE_NOTIFICATION_CLICKED"
                    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this
                        // intent's action and extras.
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    else PendingIntent.FLAG_UPDATE_CURRENT
                    setContentIntent(PendingIntent.getActivity(this@PresenceService, 0, this, flags))
                }
            }
            .addAction(
                R.drawable.ic_action_stop_flybuy_presence_service,
                applicationContext.getString(R.string.notif_flybuy_presence_service_action_stop),
                buildStopPendingIntent(this@PresenceService)
            )
            .build()
    }

    /**
     * NONE skips lazy locking; every access is made from lifecycle methods and the broadcast
     * receiver.
     */
    private val bluetoothManager: BluetoothManager by lazy(LazyThreadSafetyMode.NONE) {
        getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }
    private val bluetoothAdapter: BluetoothAdapter by lazy(LazyThreadSafetyMode.NONE) {
        bluetoothManager.adapter
    }

    private val binder = PresenceBinder()

    /**
     * Used only where the advertising-set API is not used. The same instance must reach
     * stopAdvertising, or the advertiser will not match the running advertisement.
     */
    private val advertiseCallback: AdvertiseCallback by lazy {
        object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                super.onStartSuccess(settingsInEffect)
                PresenceManager.getInstance().notifyStarted()
                logd(true, "Broadcasting")
            }

            override fun onStartFailure(errorCode: Int) {
                super.onStartFailure(errorCode)
                loge(true, "Not broadcasting: $errorCode")

                // A second start while already advertising is reported as started, not as a
                // failure.
                if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                    PresenceManager.getInstance().notifyStarted()
                } else {
                    PresenceManager.getInstance().notifyError(PresenceError(PresenceErrorType.FAILED_TO_START_ADVERTISING))
                    logwtf(true, "Unhandled error: $errorCode")
                }
            }
        }
    }

    /**
     * Receives results of startAdvertisingSet; stopAdvertisingSet in stopAdvertisingService must
     * be given this same instance.
     */
    private val advertisingSetCallback: AdvertisingSetCallback by lazy {
        object : AdvertisingSetCallback() {
            override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
                super.onAdvertisingSetStarted(advertisingSet, txPower, status)
                // an already started advertising set counts as started
                when (status) {
                    AdvertisingSetCallback.ADVERTISE_SUCCESS,
                    AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED -> {
                        PresenceManager.getInstance().notifyStarted()
                    }
                    else -> {
                        PresenceManager.getInstance().notifyError(PresenceError(PresenceErrorType.FAILED_TO_START_ADVERTISING))
                        logwtf(true, "Unhandled error: $status")
                    }
                }
            }

            /**
             * A successful data update reports started again; any other status is reported as a
             * start failure.
             */
            override fun onAdvertisingDataSet(advertisingSet: AdvertisingSet?, status: Int) {
                super.onAdvertisingDataSet(advertisingSet, status)
                loge(true, "Advertising Data Set: $status")
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    logi(true, "Advertising Data Set: $advertisingSet")
                    PresenceManager.getInstance().notifyStarted()
                } else {
                    PresenceManager.getInstance().notifyError(PresenceError(PresenceErrorType.FAILED_TO_START_ADVERTISING))
                    logwtf(true, "Unhandled error: $status")
                }
            }
        }
    }

    // to keep track of the current gatt server
    private var gattServer: BluetoothGattServer? = null

    /**
     * Returns the charge as a percentage. When the target SDK is 21+, it reads the capacity
     * property directly; otherwise it computes level divided by scale times 100 from the battery
     * broadcast, for example level 45 with scale 50 gives 0.9 × 100 = 90. If no broadcast is
     * available, it returns 100.
     */
    private fun getBatteryLevel(): Int {
        return when {
            targetSdkVersion() >= Build.VERSION_CODES.LOLLIPOP -> {
                val batteryManager = getSystemService(BATTERY_SERVICE) as BatteryManager
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            }
            else -> {
                val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                // A null receiver registers nothing and only returns the current sticky battery
                // Intent, or null.
                val battery :Intent? = registerReceiver(null, iFilter)
                battery?.let{
                    val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    (level.toDouble() / scale.toDouble() * 100.0).toInt()
                }?:run {
                    100
                }
            }
        }
    }

    /**
     * Return th raw advertising bytes to broadcast via ble
     */
    private fun getAdvertisingBytes(): ByteArray? {
        // Null when no presence is active. The caller's elvis return then skips advertising
        // entirely.
        PresenceManager.getInstance().active?.let {

            return buildAdvertisingFrame(it, getBatteryLevel())
        }

        return null
    }

    override fun onCreate() {
        super.onCreate()

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Both the device and the target must be API 26+. The id matches the one the notification
        // is built with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && targetSdkVersion() >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "notification_channel_flybuy_presence",
                    getString(R.string.notif_flybuy_presence_service_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                    .apply{
                        setShowBadge(false)
                    }
            )
        }
        // Registered for the service's whole lifetime and unregistered in onDestroy.
        registerReceiver(stateReceiver,IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

    }

    /**
     * Initialised during construction, so it already exists when onCreate registers it, even
     * though it is declared below onCreate.
     */
    private  val stateReceiver: BroadcastReceiver= object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                // A missing extra is handled as Bluetooth turning off.
                when (intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                    // Turning states are ignored. OFF tears down the server and advertising before
                    // reporting the error. ON restarts, which re-reads the active presence.
                    BluetoothAdapter.STATE_OFF -> {
                        stopAdvertisingService()
                        PresenceManager.getInstance().notifyError(PresenceError(PresenceErrorType.BLUETOOTH_IS_DISABLED))
                    }
                    BluetoothAdapter.STATE_ON -> {startAdvertisingService() }
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        // cleanup any receiver
        try{
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // swallowed so destruction always reaches super.onDestroy.
            unregisterReceiver(stateReceiver)
        }catch (e:Exception){
            // do nothing
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // process the command before anything else
        if (intent?.getBooleanExtra(EXTRA_PRESENCE_SERVICE_STOP_ADVERTISING, false) == true) {
            stopAdvertisingService()
            stopPresenceService()
        } else if (intent?.getBooleanExtra(EXTRA_PRESENCE_SERVICE_START_ADVERTISING, false) == true) {
            // Advertising is requested before startForeground; the advertise results arrive later
            // through the callbacks.
            startAdvertisingService()
            startForegroundCompat()
        } else {
            // A null Intent, or one without either flag, stops the service at once.
            stopSelf()
        }

        // don't restart this service after system kills it
        return Service.START_NOT_STICKY
    }

    private fun stopPresenceService() {
        logd(false, "Stopping presence service...")
        // true also removes the ongoing notification.
        stopForeground(true)
        stopSelf()
        PresenceManager.getInstance().notifyStopped()
    }

    // call startForeground with the notification
    private fun startForegroundCompat() {
        // The two-argument form is used when the app target, the device or targetSdkVersion() is
        // below API 29. Only when all three are 29+ is FOREGROUND_SERVICE_TYPE_NONE passed.
        // Notification id 1 is used in both branches.
        if(applicationContext.applicationInfo.targetSdkVersion < Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || targetSdkVersion() < Build.VERSION_CODES.Q) {
            startForeground(1, notification)
        }
        else {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE)
        }
    }

    private fun startAdvertisingService() {
        // An earlier start's GATT server and advertising are stopped first: the advertiser refuses
        // a callback that is still advertising, and the earlier server would stay open.
        stopAdvertisingService()
        // With no active presence, no GATT server is opened, but the adapter checks below still
        // run.
        PresenceManager.getInstance().active?.let {
            // openGattServer can return null; the safe calls then skip setup and gattServer stays
            // null, so read and write requests are never answered.
            gattServer = bluetoothManager.openGattServer(this, gattServerCallback).also { gatt ->
                gatt?.clearServices()
                // The service and characteristic UUIDs come from the active presence. They are the
                // same values the server callback compares incoming requests against.
                BluetoothGattService(it.gattUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).also { gattService ->
                    // Add a read/write characteristic.
                    BluetoothGattCharacteristic(
                        it.identifierCharUUID,
                        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                    ).apply { gattService.addCharacteristic(this) }
                    // Add read payload characteristic
                    BluetoothGattCharacteristic(
                        it.payloadCharUUID,
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ
                    ).apply { gattService.addCharacteristic(this) }

                    // Then add service to BluetoothGattServer.
                    gatt?.addService(gattService)
                }

            }
        }



        // When Bluetooth is turned on later, stateReceiver calls this method again.
        if (!bluetoothAdapter.isEnabled) {
            // Don't start locators if BLE is not enabled.
            logd(false, "Attempted to start locator while BLE is off.")
            PresenceManager.getInstance().notifyError(PresenceError(PresenceErrorType.BLUETOOTH_IS_DISABLED))
            return
        }
        // Devices that cannot advertise as a peripheral get a BLE_UNSUPPORTED error and no
        // advertisement.
        if (bluetoothAdapter.isMultipleAdvertisementSupported) {
            logd(false, "starting connectable")
            // Main Advertising Request. With no active presence there is nothing to advertise.
            val data =
                AdvertiseData.Builder().setIncludeTxPowerLevel(false).addManufacturerData(280, getAdvertisingBytes() ?: return).build()
            // The scan response carries no device name, so it adds no fields.
            val dataScanResponse = AdvertiseData.Builder().setIncludeDeviceName(false).build()
            // This uses the same version test as stopAdvertisingService, so a stop always targets
            // the API that the start used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && targetSdkVersion() >= Build.VERSION_CODES.O) {
                // A legacy-mode, connectable and scannable set lets clients connect to the GATT
                // server. The final 0, 0 arguments mean no duration limit and no maximum number of
                // extended events. The result arrives in advertisingSetCallback.
                AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setIncludeTxPower(false)
                    .setConnectable(true)
                    .setScannable(true)
                    .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                    .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
                    .build().also { advertisingSetParameters ->
                        bluetoothAdapter.bluetoothLeAdvertiser?.startAdvertisingSet(
                            advertisingSetParameters,
                            data,
                            dataScanResponse,
                            null,
                            null,
                            0,
                            0,
                            advertisingSetCallback
                        )
                    }
            } else {
                // Low latency with high power and connectable; the result arrives in
                // advertiseCallback.
                val settings =
                    AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(true)
                        .build()
                bluetoothAdapter.bluetoothLeAdvertiser?.startAdvertising(
                    settings,
                    data,
                    dataScanResponse,
                    advertiseCallback
                )
            }
        } else {
            logd(false, "could not start connectable")
            PresenceManager.getInstance().notifyError(PresenceError(PresenceErrorType.BLE_UNSUPPORTED))
        }
    }

    private fun stopAdvertisingService() {
        // Clearing and closing release the server that startAdvertisingService opened. Nulling the
        // field stops the read and write callbacks from answering through a closed server.
        gattServer?.clearServices()
        gattServer?.close()
        gattServer = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && targetSdkVersion() >= Build.VERSION_CODES.O) {
            bluetoothAdapter.bluetoothLeAdvertiser?.stopAdvertisingSet(advertisingSetCallback)
        } else {
            bluetoothAdapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        }
    }

    /**
     * Answers only requests for the active presence's characteristics; every other request goes to
     * the default handling.
     */
    private val gattServerCallback = object: BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            super.onConnectionStateChange(device, status, newState)
            logd(true, "new state = $newState")
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            logd(true, "Service has started")
        }

        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
            // The branch values are read from the active presence on each request. If no presence
            // is active, both are null, so a characteristic's UUID falls through to else.
            when(characteristic.uuid) {
                PresenceManager.getInstance().active?.identifierCharUUID -> {
                    // If advertisingBytes is null, no response is sent for this request.
                    PresenceManager.getInstance().active?.advertisingBytes?.let{
                        // The value from the offset the client asked for, so a long value is read
                        // in parts.
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, it.copyOfRange(offset, it.size))
                    }
                }
                PresenceManager.getInstance().active?.payloadCharUUID -> {
                    PresenceManager.getInstance().active?.payload?.let{
                        // The payload is sent as UTF-8 bytes. For example, a 30-byte payload read
                        // at offset 22 returns the last 8 bytes, tagged with offset 22.
                        val bytes = it.toByteArray(Charsets.UTF_8)
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, bytes.copyOfRange(offset, bytes.size))
                    }
                }
                else ->
                    super.onCharacteristicReadRequest(device, requestId, offset, characteristic)
            }
        }
        // Writes are accepted only on the identifier characteristic. When the client asks for a
        // response, it always receives the single byte 1 at offset 0, whatever was written.
        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            when (characteristic.uuid)  {
                PresenceManager.getInstance().active?.identifierCharUUID-> {
                    val successVal: ByteArray = byteArrayOf(1)
                    if (responseNeeded) {
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, successVal)
                        logd(true, "Write value is sent")
                    }
                    logd(true, "Write value is: ${String(value, Charsets.UTF_8)}")
                    // Only a write of exactly one byte raises an event. The byte is sign-extended,
                    // so 0x02 gives 2 and 0xFF gives -1. Longer writes are only logged.
                    if(value.size==1)
                        PresenceManager.getInstance().notifyEvent(value[0].toInt())
                }
                else ->
                    super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
            }
        }
    }
}
