package com.radiusnetworks.flybuy.sdk.pickup

import android.content.Context
import androidx.lifecycle.Observer
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.logging.logv
import com.radiusnetworks.flybuy.sdk.pickup.eta.EtaCalculator
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder

/**
 * Location tracking for order pickup: configured once at the app's start, after FlyBuyCore. Each
 * config sets up the ETA calculator, and each change of the open orders refreshes the location
 * state ([refreshLocationState]).
 */
class PickupManager private constructor(@Suppress("UNUSED_PARAMETER") arg: Unit) {
    lateinit var applicationContext: Context
        private set

    companion object : SingletonHolder<PickupManager, Unit>(::PickupManager)

    private val configObserver = Observer<AppResponse> { response ->
        EtaCalculator.initialize(
            response.data?.googleMapsApiKey,
            applicationContext.getString(R.string.maps_base_url)
        )
    }

    private val openOrdersObserver = Observer<List<Order>> {
        refreshLocationState()
    }

    /**
     * Configures the PickupManager; a second call replaces the context and keeps one registration.
     * @param context any context of the app; its application context is kept.
     */
    fun configure(context: Context) {
        applicationContext = context.applicationContext
        FlyBuyCore.config.removeConfigChangeListener(configObserver)
        FlyBuyCore.config.addConfigChangeListener(configObserver)
        FlyBuyCore.orders.removeOpenOrdersChangeListener(openOrdersObserver)
        FlyBuyCore.orders.addOpenOrdersChangeListener(openOrdersObserver)
        logv(obj = this, verbose = false, message = "PickupManager configured")
    }
}
