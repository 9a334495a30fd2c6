/*
 * Holds the one active presence locator and forwards service events to that locator's listener.
 * start records the locator and calls onEnter on the callback. stop calls onExit but leaves the
 * locator set; notifyStopped later clears it and tells the listener. The notify methods do nothing
 * while no locator is active.
 */
package com.radiusnetworks.flybuy.sdk.presence

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import java.util.UUID

class LocatorManager(private val presenceUUID: UUID, private val serviceInterface: PresenceCallback) {
    /**
     * Non-null from a successful start until notifyStopped clears it.
     */
    private var locator: PresenceLocator? = null
    /**
     * Guards start, stop and notifyStopped; notifyEvent, notifyError and notifyStarted read the
     * locator without it.
     */
    private val lock = Any()

    private fun setLocator(locator: PresenceLocator?) {
        this.locator = locator
    }

    fun getLocator(): PresenceLocator? {
        return locator
    }

    fun getPresenceUUID(): UUID {
        return this.presenceUUID
    }

    fun notifyEvent(type: Int) {
        locator?.let { locator ->
            locator.listener?.onEvent(locator, type)
        }
    }

    fun notifyError(sdkError: SdkError) {
        locator?.let { locator ->
            locator.listener?.onFailure(locator, sdkError)
        }
    }

    fun createLocator(
        presenceIdentifier: ByteArray,
        payload: String?,
        callback: (locator: PresenceLocator?, error: SdkError?) -> Unit
    ) {
        // The identifier must be exactly 8 bytes because it fills bytes 8 to 15 of the advertising
        // data, so a 6-byte identifier is rejected.
        if (presenceIdentifier.size != 8) {
            callback(
                null,
                PresenceError(PresenceErrorType.INVALID_PRESENCE_IDENTIFIER_LENGTH)
            )
        } else if (payload != null && payload.toByteArray().size > 32) {
            callback(null, PresenceError(PresenceErrorType.INVALID_PAYLOAD_LENGTH))
        } else {
            // Creating a locator does not activate it; a null payload becomes an empty string, and
            // the callback runs synchronously once.
            callback(
                PresenceLocator(presenceUUID, presenceIdentifier, payload ?: ""),
                null
            )
        }
    }

    fun notifyStarted() {
        locator?.let { locator ->
            locator.listener?.onStarted(locator)
        }
    }

    fun notifyStopped() {
        // The locator is cleared before the listener runs, and the listener is called while the
        // lock is held.
        synchronized(lock) {
            val previous = locator
            setLocator(null)
            previous?.let { locator ->
                locator.listener?.onStopped(locator)
            }
        }
    }

    fun start(locator: PresenceLocator) {
        synchronized(lock) {
            // The error goes to the listener of the locator that is already active, not to the
            // locator passed in.
            if (getLocator() != null) {
                notifyError(
                    PresenceError(PresenceErrorType.LOCATOR_ALREADY_STARTED)
                )
            } else {
                setLocator(locator)
                //Start broadcasting
                serviceInterface.onEnter()
            }
        }
    }

    fun stop(): SdkError? {
        synchronized(lock) {
            // A second stop before notifyStopped calls onExit again, because stop does not clear
            // the locator.
            return if (getLocator() == null) {
                PresenceError(PresenceErrorType.LOCATOR_NOT_STARTED)
            } else {
                //Stop broadcasting
                serviceInterface.onExit()
                null
            }
        }
    }
}
