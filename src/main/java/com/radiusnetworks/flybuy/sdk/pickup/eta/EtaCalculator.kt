package com.radiusnetworks.flybuy.sdk.pickup.eta

import android.location.Location
import com.google.maps.DirectionsApi
import com.google.maps.GeoApiContext
import com.google.maps.model.LatLng
import com.google.maps.model.TravelMode
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.app.ETAConfig
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.logging.loge
import org.threeten.bp.Duration
import org.threeten.bp.Instant

/**
 * The EtaCalculator determines when to compute an ETA and requests the ETA calculation.
 */
internal object EtaCalculator {
    /**
     * Holds one EtaData per order id, created on first lookup.
     */
    private val cache = mutableMapOf<Int, EtaData>()

    private val sdkEtaConfig: ETAConfig?
        get() = FlyBuyCore.config.sdkConfig?.etaConfig

    // Forces an ETA recalculation when accuracy has improved by more than 20%
    // since the last ETA was calculated.
    private const val ACCURACY_FILTER = 0.8f

    /**
     * Accuracy considered to be "good enough" to ignore the [ACCURACY_FILTER].
     *
     * This allows short-circuiting of accuracy checks when the accuracy is better
     * than 5m (~16ft).
     */
    private const val ACCURACY_FILTER_DISABLE_BELOW_METERS = 5.0f

    private var minimumCacheInterval: Int = 120
    private var cacheFilterMultiplier = 0.5

    /**
     * Shared by all orders. It starts at MAX_VALUE, so the first call takes the accuracy branch
     * and recomputes.
     */
    private var lastAccuracy = Float.MAX_VALUE

    private var apiContext: GeoApiContext? = null
    private var initialized = false

    private fun getOrCreateEtaData(orderId: Int) = cache.getOrPut(orderId) { EtaData() }

    private fun isEtaConfigured(): Boolean {
        return FlyBuyCore.config.sdkConfig?.etaConfig != null
    }

    private fun shouldRecomputeEta(location: Location, orderId: Int): Boolean {
        // With lastAccuracy 50m, a reading under 40m recomputes and a reading of 41m does not.
        // Once lastAccuracy is 5m or better, this check is skipped.
        if (lastAccuracy > ACCURACY_FILTER_DISABLE_BELOW_METERS &&
            location.accuracy < lastAccuracy * ACCURACY_FILTER
        ) {
            // Recompute eta if accuracy has improved beyond a set threshold.
            return true
        }

        val etaData = getOrCreateEtaData(orderId)
        // An order never fetched always recomputes.
        val lastFetchedAt = etaData.lastEtaFetchedAt ?: return true

        // get time since last eta calculation
        val timeSinceLastEtaSeconds = Duration.between(lastFetchedAt, Instant.now()).seconds
        logd(verbose = true, message = "Time since last ETA calculated = $timeSinceLastEtaSeconds")

        // check to see if the cached eta has expired
        return timeSinceLastEtaSeconds > etaData.cachedEtaExpirySeconds
    }

    /**
     * Requests the ETA calculation
     *
     * On success, returns the returned value of the calculated ETA
     * On failure, returns null
     */
    fun computeEta(location: Location, order: Order): Int? {
        // Returns null until initialize has run.
        if (!initialized) return null

        if (!isEtaConfigured()) {
            return null
        }
        if (!shouldRecomputeEta(location, order.id)) {
            return null
        }

        // Null when initialize got no API key.
        val context = apiContext ?: return null
        val orderLatLng = order.site.location ?: return null

        val directionsApiRequest = DirectionsApi
            .newRequest(context)
            .origin(LatLng(location.latitude, location.longitude))
            .destination(LatLng(orderLatLng.latitude, orderLatLng.longitude))
            .mode(TravelMode.DRIVING)
        try {
            val etaData = getOrCreateEtaData(orderId = order.id)
            // await() blocks the calling thread until the Directions response arrives or throws.
            val directionsResult = directionsApiRequest.await()
            val routes = directionsResult.routes
            val leg = routes?.firstOrNull()?.legs?.firstOrNull()
            val duration = leg?.duration
            if (duration != null) {
                val seconds = duration.inSeconds.toInt()

                etaData.apply {
                    lastComputedEtaSeconds = seconds
                    lastEtaFetchedAt = Instant.now()
                }
                // Only a successful fetch updates the accuracy baseline.
                lastAccuracy = location.accuracy

                updateCacheExpiry(order.id, seconds, order.site.prearrivalSeconds)
                return seconds
            }
        } catch (e: Exception) {
            loge(verbose = true, e = e)
        }

        return null
    }

    fun updateCacheExpiry(
        orderId: Int,
        etaSeconds: Int,
        prearrivalSeconds: Int
    ) {
        // With eta 1000, prearrival 300 and multiplier 0.5, this gives 500. The start is 400, so
        // the expiry is 400. With eta 500 the start is -100 and the end is 200, so the bound
        // becomes 0 and the expiry is 120.
        var lowerBound = (etaSeconds * cacheFilterMultiplier).toInt()

        val cachedEtaExpiryStartSeconds = etaSeconds - (prearrivalSeconds * 2)
        val cachedEtaExpiryEndSeconds = etaSeconds - prearrivalSeconds

        // set the lower bound to be the smaller value of the cachedEtaExpiryStartSeconds and the lowerBound ETA
        if (cachedEtaExpiryStartSeconds > 0) {
            lowerBound = lowerBound.coerceAtMost(cachedEtaExpiryStartSeconds)
        } else if (cachedEtaExpiryEndSeconds > 0) {
            lowerBound = 0
        }

        // The expiry never drops below the configured minimum cache interval
        val cachedEtaExpirySeconds: Int = lowerBound.coerceAtLeast(minimumCacheInterval)

        getOrCreateEtaData(orderId).cachedEtaExpirySeconds = cachedEtaExpirySeconds
    }

    /** [baseUrl] points the Directions client elsewhere than Google's servers (e.g. the stand-in). */
    fun initialize(googleMapsApiKey: String?, baseUrl: String? = null) {
        googleMapsApiKey?.let { key ->
            apiContext?.shutdown()
            apiContext = GeoApiContext.Builder().apiKey(key)
                .apply { baseUrl?.let { baseUrlOverride(it) } }.build()
        }

        // Config values are read on each call; PickupManager calls this with every fetched config.
        sdkEtaConfig?.minimumETACacheInterval?.let { minimumCacheInterval = it }

        sdkEtaConfig?.cacheFilterETASecondsMultiplier?.let { cacheFilterMultiplier = it }

        initialized = true
    }
}
