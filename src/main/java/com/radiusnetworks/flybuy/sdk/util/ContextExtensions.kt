package com.radiusnetworks.flybuy.sdk.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID

private const val PREFS_NAME = "flybuy_core"
private const val KEY_APP_INSTANCE_ID = "app_instance_id"
private const val KEY_LAST_CONFIG_SYNC = "last_config_sync_time"

/** A config sync is due when the last one is at least this old. */
private const val CONFIG_SYNC_INTERVAL_MS = 60 * 60 * 1000L

internal val Context.corePreferences
    get() = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

/** A random id made on first use and kept for the life of the install. */
val Context.appInstanceId: String
    get() = synchronized(PREFS_NAME) {
        corePreferences.getString(KEY_APP_INSTANCE_ID, null)
            ?: UUID.randomUUID().toString().also {
                corePreferences.edit().putString(KEY_APP_INSTANCE_ID, it).apply()
            }
    }

private fun Context.isGranted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun Context.hasFineLocationPermission(): Boolean = isGranted(Manifest.permission.ACCESS_FINE_LOCATION)

/** Fine location, and background location where the platform has it as its own permission (Q+). */
fun Context.hasFineAndBackgroundLocationPermissions(): Boolean =
    hasFineLocationPermission() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))

/** BLUETOOTH_SCAN from S; before S a BLE scan needs fine location. */
fun Context.hasBluetoothScanPermission(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isGranted(Manifest.permission.BLUETOOTH_SCAN)
    else hasFineLocationPermission()

/** BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT from S; before S they are install-time permissions. */
fun Context.hasBluetoothAdvertiseConnectPermission(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        (isGranted(Manifest.permission.BLUETOOTH_ADVERTISE) && isGranted(Manifest.permission.BLUETOOTH_CONNECT))

fun Context.targetSdkVersion(): Int = applicationInfo.targetSdkVersion

/**
 * True when no config sync is recorded, the last one is at least an hour old, or its time lies in
 * the future (the clock was set back).
 */
fun needConfigSync(context: Context): Boolean {
    val last = context.corePreferences.getLong(KEY_LAST_CONFIG_SYNC, 0L)
    val now = System.currentTimeMillis()
    return now < last || now - last >= CONFIG_SYNC_INTERVAL_MS
}

fun setLastConfigSyncTime(context: Context, ms: Long) {
    context.corePreferences.edit().putLong(KEY_LAST_CONFIG_SYNC, ms).apply()
}
