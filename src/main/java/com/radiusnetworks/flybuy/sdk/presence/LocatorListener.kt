package com.radiusnetworks.flybuy.sdk.presence

import com.radiusnetworks.flybuy.sdk.data.common.SdkError

/**
 * Receives the events of a started [PresenceLocator] (set as its [PresenceLocator.listener]).
 */
interface LocatorListener {
    fun onStarted(locator: PresenceLocator)

    fun onStopped(locator: PresenceLocator)

    fun onFailure(locator: PresenceLocator, error: SdkError)

    /** A one-byte write from a connected device; [type] is that byte. */
    fun onEvent(locator: PresenceLocator, type: Int)
}
