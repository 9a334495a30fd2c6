package com.radiusnetworks.flybuy.sdk.pickup.service

import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.util.targetSdkVersion

class LocationService : PickupForegroundService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logd(
            this,
            remote = true,
            message = "Starting in foreground"
        )
        // The overload taking a service type exists only from API 29 (Q), so the untyped call is
        // used whenever the device or the app targets below Q.
        return if (applicationContext.applicationInfo.targetSdkVersion < Build.VERSION_CODES.Q ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            targetSdkVersion(this) < Build.VERSION_CODES.Q
        ) {
            startForeground(1, getNotification())
            START_NOT_STICKY
        } else {
            startForeground(1, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            START_NOT_STICKY
        }
    }
}
