/*
 * Holds per-order ETA cache state that EtaCalculator creates on demand and mutates in place; the
 * expiry defaults to zero seconds until updateCacheExpiry sets it.
 */
package com.radiusnetworks.flybuy.sdk.pickup.eta

import org.threeten.bp.Instant

/**
 * Holds the data for the last computed ETA.
 */
internal data class EtaData(
    var lastComputedEtaSeconds: Int? = null,
    var lastEtaFetchedAt: Instant? = null,
    var cachedEtaExpirySeconds: Int = 0
) {
    /**
     * The labels spell ETA in capitals, unlike the property names.
     */
    override fun toString(): String {
        return "ETAData(" +
            "lastComputedETASeconds=$lastComputedEtaSeconds, " +
            "lastETAFetchedAt=$lastEtaFetchedAt, " +
            "cachedETAExpirySeconds=$cachedEtaExpirySeconds" +
            ")"
    }
}
