/*
 * Extension functions on PickupManager that decide when the location service runs and report
 * permission changes for open orders. refreshLocationState reads the open orders and the current
 * permission state, and starts the service only if tracking is allowed and at least one open order
 * has tracking enabled. When the state differs from FlyBuyCore.lastLocationPermissionState, it
 * sends one PERMISSION_UPDATE event per open order. It then saves the state so the next call
 * compares against it.
 */
@file:JvmName("PickupManagerKt")

package com.radiusnetworks.flybuy.sdk.pickup

import android.content.Context
import android.content.Intent
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.location.isLocationTrackingAllowed
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventInfo
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventType
import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.pickup.service.LocationService

/**
 * Updates the [LocationService] status and location permissions for any open orders.
 */
fun PickupManager.refreshLocationState() {
    val activeOrders = FlyBuyCore.orders.open
    val state = FlyBuyCore.currentLocationPermissionState()
    // The log line prints whenever tracking is allowed and an order is open, even if no order has
    // tracking enabled.
    if (state.isLocationTrackingAllowed() && activeOrders.isNotEmpty()) {
        logd(false, "Starting location service...")

        if (activeOrders.any { it.locationTrackingEnabled }) {
            startLocationService(applicationContext)
        }
    }

    if (state != FlyBuyCore.lastLocationPermissionState && activeOrders.isNotEmpty()) {
        activeOrders.forEach { order ->
            OrderEventInfo(
                orderId = order.id,
                eventType = OrderEventType.PERMISSION_UPDATE,
                permState = state
            ).also {
                FlyBuyCore.orders.event(it)
            }
        }
    }
    // The state is saved even when there are no open orders, so a change seen then produces no
    // event later.
    FlyBuyCore.lastLocationPermissionState = state
}

/**
 * Starts [LocationService] for fly pickup
 */
fun PickupManager.startLocationService(context: Context) {
    Intent(context, LocationService::class.java).also {
        try {
            context.startService(it)
        } catch (e: IllegalStateException) {
            // startService can throw IllegalStateException when the app may not start a service;
            // the error is logged and not rethrown.
            loge(false, e)
        }
    }
}
