/*
 * Runs as a foreground location service that keeps location updates going while any open order has
 * location tracking on, and reports pickup progress for the nearest such order. Start commands
 * request updates with a filter read from the config, and the fused client delivers them to a
 * callback on the main looper. The callback captures the current filter and hands the location to
 * a single-thread executor, which sends a location-update event with an ETA. The callback, the
 * open-orders observer and a refused request each call stopTracking, which removes updates, drops
 * the notification and stops the service.
 */
package com.radiusnetworks.flybuy.sdk.pickup.service

import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Looper
import androidx.lifecycle.Observer
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventInfo
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventType
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.pickup.data.LocationFilter
import com.radiusnetworks.flybuy.sdk.pickup.data.getDefault
import com.radiusnetworks.flybuy.sdk.pickup.data.toLocationFilter
import com.radiusnetworks.flybuy.sdk.pickup.eta.EtaCalculator
import com.radiusnetworks.flybuy.sdk.pickup.extensions.findClosestOrder
import com.radiusnetworks.flybuy.sdk.util.targetSdkVersion
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * While an open order tracks location, takes location updates with the configured filter (or the
 * default one) and reports the location and ETA of the closest tracking order within the filter's
 * proximity; stops itself when no open order tracks.
 */
class LocationService : PickupForegroundService() {
    /**
     * Assigned in onCreate; onDestroy and stopTracking call it, so neither may run before
     * onCreate.
     */
    private lateinit var locationClient: FusedLocationProviderClient

    // ETA requests block, so locations are reported one after another off the main thread.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Replaced on every startTracking call; the callback reads it once per location, so a report
     * that is already queued keeps the filter it was queued with.
     */
    private var filter: LocationFilter = getDefault()

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result with no last location is ignored and does not trigger the empty-orders
            // check.
            val location = result.lastLocation ?: return
            // Checked on every result, so updates stop on the first location after the last
            // tracking order closes or turns tracking off.
            if (trackingOrders().isEmpty()) {
                stopTracking()
                return
            }
            val currentFilter = filter
            executor.execute { reportLocation(location, currentFilter) }
        }
    }

    /**
     * Stops tracking when the open-order list changes and no order in it tracks location,
     * including when the list is empty.
     */
    private val openOrdersObserver = Observer<List<Order>> { orders ->
        if (orders.none { it.locationTrackingEnabled }) stopTracking()
    }

    override fun onCreate() {
        super.onCreate()
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        // Paired with the removal in onDestroy so the core order store does not keep calling into
        // a destroyed service.
        FlyBuyCore.orders.addOpenOrdersChangeListener(openOrdersObserver)
    }

    override fun onDestroy() {
        FlyBuyCore.orders.removeOpenOrdersChangeListener(openOrdersObserver)
        locationClient.removeLocationUpdates(locationCallback)
        // Updates are removed before shutdown; a task submitted after shutdown would be rejected
        // with RejectedExecutionException, while tasks already queued still run.
        executor.shutdown()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logd(
            this,
            verbose = true,
            message = "Starting in foreground"
        )
        // Each start command reloads the filter from config and sends a new update request with
        // the same callback.
        startTracking()
        // If the manifest target, the device or targetSdkVersion() is below Q (API 29), the
        // two-argument form is used; for example, a device on API 28 takes this branch. Only when
        // all three are at Q or above is the location service type passed.
        return if (applicationContext.applicationInfo.targetSdkVersion < Build.VERSION_CODES.Q ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            targetSdkVersion() < Build.VERSION_CODES.Q
        ) {
            startForeground(1, getNotification())
            // Not sticky, so the system does not recreate the service after killing it; tracking
            // resumes only on a new start command.
            START_NOT_STICKY
        } else {
            startForeground(1, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            START_NOT_STICKY
        }
    }

    /**
     * Reads the open orders fresh on each call, from the main thread (callback and startTracking)
     * and from the executor thread (reportLocation).
     */
    private fun trackingOrders(): List<Order> = FlyBuyCore.orders.open.filter { it.locationTrackingEnabled }

    /** Requests updates with the current filter, or stops when no open order tracks. */
    private fun startTracking() {
        if (trackingOrders().isEmpty()) {
            stopTracking()
            return
        }
        // Falls back to the default filter when the config, its data or the Android pickup filter
        // is missing.
        filter = FlyBuyCore.config.current?.data?.androidPickupLocationFilter?.toLocationFilter() ?: getDefault()
        // The interval is converted from seconds to milliseconds, so intervalSeconds 5 gives 5000.
        val request = LocationRequest.Builder(filter.priority, (filter.intervalSeconds * 1000).toLong())
            .setMinUpdateDistanceMeters(filter.smallestDisplacement)
            .build()
        // Results arrive on the main looper, which is why the blocking report work is moved to the
        // executor.
        locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            .addOnFailureListener { e ->
                loge(false, e, "Location updates refused")
                // A refused request, for example from missing location permission, ends the
                // service instead of leaving it in the foreground with no updates.
                stopTracking()
            }
    }

    private fun stopTracking() {
        logd(false, "No open order tracks location: stopping")
        locationClient.removeLocationUpdates(locationCallback)
        // Removes the notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Runs on the executor thread, one report at a time.
     */
    private fun reportLocation(location: Location, filter: LocationFilter) {
        // Orders are read again here, so an order closed after the location was queued is no
        // longer a candidate.
        val order = trackingOrders().findClosestOrder(location) ?: return
        // distanceTo returns meters; an order whose site has no location is skipped.
        val distance = order.site.location?.distanceTo(location) ?: return
        // With proximityToSite 1000 and a distance of 1200, nothing is reported; a distance equal
        // to the limit still reports.
        if (distance > filter.proximityToSite) return
        FlyBuyCore.orders.event(
            OrderEventInfo(
                orderId = order.id,
                eventType = OrderEventType.LOCATION_UPDATE,
                permState = FlyBuyCore.currentLocationPermissionState(),
                etaSeconds = EtaCalculator.computeEta(location, order),
                location = location
            )
        )
    }
}
