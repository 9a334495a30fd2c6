package com.radiusnetworks.flybuy.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.api.model.OrderEventRequestData
import com.radiusnetworks.flybuy.sdk.data.app.SdkConfig
import com.radiusnetworks.flybuy.sdk.data.app.toSdkConfig
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.executeApi
import com.radiusnetworks.flybuy.sdk.data.common.toSdkError
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.location.LocationPermissionState
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventInfo
import com.radiusnetworks.flybuy.sdk.data.order.toBeaconRegions
import com.radiusnetworks.flybuy.sdk.data.order.toOrder
import com.radiusnetworks.flybuy.sdk.data.order.toSite
import com.radiusnetworks.flybuy.sdk.data.room.database.CoreDatabase
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.exceptions.FlyBuyInitializationException
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.logging.logv
import com.radiusnetworks.flybuy.sdk.sync.SyncScheduler
import com.radiusnetworks.flybuy.sdk.util.hasFineAndBackgroundLocationPermissions
import com.radiusnetworks.flybuy.sdk.util.hasFineLocationPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The SDK core: the app config, the customer's orders and the site search. [configure] first.
 * Network work runs on a background thread; callbacks and listeners run on the main thread.
 */
object FlyBuyCore {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var applicationContext: Context? = null

    @Volatile
    internal var database: CoreDatabase? = null
        private set

    val config = ConfigManager()
    val orders = OrdersManager()
    val sites = SitesManager()

    /** The permission state last reported to the open orders. */
    var lastLocationPermissionState: LocationPermissionState? = null

    /**
     * Keeps the application context, initialises the API and the database, schedules the config
     * sync, and fetches the config and the orders once. Call it on the main thread.
     */
    fun configure(context: Context, appToken: String, baseUrl: String) {
        val appContext = context.applicationContext
        applicationContext = appContext
        FlyBuyApi.initialize(appToken, baseUrl, appContext.cacheDir)
        val db = CoreDatabase.getInstance(appContext)
        database = db
        onMain { orders.observe(db) }
        // scheduleSync blocks on WorkManager's answer, so it runs off the main thread.
        scope.launch {
            try {
                SyncScheduler(appContext).scheduleSync()
            } catch (e: Exception) {
                this@FlyBuyCore.loge(false, e, "Config sync not scheduled")
            }
        }
        config.fetch()
        orders.fetch()
        logv(false, "FlyBuyCore configured")
    }

    fun currentLocationPermissionState(): LocationPermissionState {
        val context = requireContext()
        return when {
            context.hasFineAndBackgroundLocationPermissions() -> LocationPermissionState.ALWAYS
            context.hasFineLocationPermission() -> LocationPermissionState.WHEN_IN_USE
            else -> LocationPermissionState.DENIED
        }
    }

    private fun notConfigured() =
        FlyBuyInitializationException(FlyBuyCore::class.java.simpleName, "FlyBuyCore.configure(...)")

    private fun requireContext(): Context = applicationContext ?: throw notConfigured()

    /** Runs [block] on the main thread: now when already there, else posted. */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * Runs [work] with the application context on the background scope; before [configure] it
     * gives [onError] the initialization error on the main thread instead.
     */
    private fun inBackground(onError: (SdkError) -> Unit, work: (Context) -> Unit) {
        val context = applicationContext
        if (context == null) {
            val error = notConfigured().toSdkError()
            loge(false, error.description ?: "")
            mainHandler.post { onError(error) }
            return
        }
        scope.launch { work(context) }
    }

    class ConfigManager internal constructor() {
        private val liveConfig = MutableLiveData<AppResponse>()

        /** The last config fetched, or null before the first one arrives. */
        @Volatile
        var current: AppResponse? = null
            private set

        /** The SDK settings of [current]. */
        val sdkConfig: SdkConfig?
            get() = current?.data?.toSdkConfig()

        /** Fetches the app config; listeners then get it, and [callback] gets it or the error. */
        fun fetch(callback: ((AppResponse?, SdkError?) -> Unit)? = null) =
            inBackground({ callback?.invoke(null, it) }) { context ->
                executeApi(context, call = { FlyBuyApi.app() }, mapper = { it }) { response, error ->
                    if (response != null) current = response
                    error?.let { loge(false, "Config fetch failed: $it") }
                    mainHandler.post {
                        response?.let { liveConfig.value = it }
                        callback?.invoke(response, error)
                    }
                }
            }

        fun addConfigChangeListener(observer: Observer<AppResponse>) = onMain { liveConfig.observeForever(observer) }

        fun removeConfigChangeListener(observer: Observer<AppResponse>) = onMain { liveConfig.removeObserver(observer) }
    }

    class OrdersManager internal constructor() {
        private val openOrders = MediatorLiveData<List<Order>>()
        private var observing = false

        /** The stored orders that are open (see [Order.isOpen]); empty before the first read. */
        @Volatile
        var open: List<Order> = emptyList()
            private set

        /** Follows the stored orders with their beacon regions; main thread, once. */
        internal fun observe(db: CoreDatabase) {
            if (observing) return
            observing = true
            openOrders.addSource(db.beaconRegionDao().getOrderAndBeaconRegions()) { rows ->
                openOrders.value = rows.mapNotNull { it.order }.filter { it.isOpen }
            }
            openOrders.observeForever { open = it }
        }

        fun addOpenOrdersChangeListener(observer: Observer<List<Order>>) = onMain { openOrders.observeForever(observer) }

        fun removeOpenOrdersChangeListener(observer: Observer<List<Order>>) = onMain { openOrders.removeObserver(observer) }

        /**
         * Fetches the customer's orders and stores them, with their beacon regions, in place of the
         * stored ones; [callback] gets all fetched orders or the error.
         */
        fun fetch(callback: ((List<Order>?, SdkError?) -> Unit)? = null) =
            inBackground({ callback?.invoke(null, it) }) { context ->
                executeApi(context, call = { FlyBuyApi.orders() }, mapper = { it.data.orEmpty() }) { data, apiError ->
                    var error = apiError
                    val fetched = data?.map { it.toOrder() }
                    if (data != null && fetched != null) {
                        try {
                            database?.replaceOrders(fetched, data.flatMap { it.toBeaconRegions() })
                        } catch (e: Exception) {
                            error = e.toSdkError()
                        }
                    }
                    error?.let { loge(false, "Orders fetch failed: $it") }
                    mainHandler.post { callback?.invoke(fetched, error) }
                }
            }

        /** Sends an order event; [callback] gets null on success or the error. */
        fun event(info: OrderEventInfo, callback: ((SdkError?) -> Unit)? = null) =
            inBackground({ callback?.invoke(it) }) { context ->
                val data = OrderEventRequestData(
                    orderId = info.orderId,
                    eventType = info.eventType.value,
                    customerState = info.customerState,
                    etaSeconds = info.etaSeconds,
                    latitude = info.location?.latitude?.toString(),
                    longitude = info.location?.longitude?.toString(),
                    accuracy = info.location?.takeIf { it.hasAccuracy() }?.accuracy,
                    locationPermission = info.permState?.value
                )
                executeApi(context, call = { FlyBuyApi.orderEvent(data) }, mapper = { }) { _, error ->
                    error?.let { loge(false, "Order event failed: $it") }
                    mainHandler.post { callback?.invoke(error) }
                }
            }
    }

    class SitesManager internal constructor() {
        /** Fetches one page of the sites within [region]. */
        fun fetch(region: CircularRegion, page: Int, perPage: Int, callback: (List<Site>?, SdkError?) -> Unit) =
            inBackground({ callback(null, it) }) { context ->
                executeApi(context, call = {
                    FlyBuyApi.sites(region.latitude, region.longitude, region.radius, page, perPage, null)
                }, mapper = { response -> response.data.orEmpty().map { it.toSite() } }) { sites, error ->
                    mainHandler.post { callback(sites, error) }
                }
            }
    }
}
