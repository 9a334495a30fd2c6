package com.radiusnetworks.flybuy.sdk.presence

import android.content.Context
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.exceptions.FlyBuyInitializationException
import com.radiusnetworks.flybuy.sdk.logging.logv
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder
import java.util.UUID

/**
 * Allows applications to use the Presence API.
 *
 * An application configures this singleton and uses it to obtain a reference to a [PresenceLocator]
 * which can be used to identify the device.
 */
class PresenceManager private constructor(@Suppress("UNUSED_PARAMETER") arg: Unit) {
    private lateinit var applicationContext: Context

    /**
     * This is a singleton through SingletonHolder; the Unit argument exists only to fit that
     * holder.
     */
    companion object : SingletonHolder<PresenceManager, Unit>(::PresenceManager)

    private lateinit var locatorManager: LocatorManager
    private var initialized = false

    /**
     * Advertising starts and stops through applicationContext, which configure must set before any
     * locator is started.
     */
    private val serviceInterface = object : PresenceCallback {
        override fun onEnter() {
            PresenceService.startAdvertising(applicationContext)
        }

        override fun onExit() {
            PresenceService.stopAdvertising(applicationContext)
        }
    }

    /**
     * Every public call that reaches locatorManager goes through this check, so using the manager
     * before configure throws instead of failing later.
     */
    private fun checkIfInitialized() {
        if (!initialized) {
            throw FlyBuyInitializationException(
                PresenceManager::class.java.simpleName,
                "${PresenceManager::class.java.simpleName}.configure(...)"
            )
        }
    }

    /**
     * Configures the PresenceManager.
     * @param context the application context.
     * @param presenceUUID unique UUID for the organization.
     */
    fun configure(context: Context, presenceUUID: UUID) {
        // Only the application context is kept, so an Activity passed in is not retained. Calling
        // configure again replaces locatorManager and drops any started locator.
        applicationContext = context.applicationContext
        locatorManager = LocatorManager(presenceUUID, serviceInterface)
        initialized = true
        logv(
            obj = this,
            verbose = false,
            message = "PresenceManager configured"
        )
    }

    /**
     * Creates a [PresenceLocator] using a [presenceIdentifier] to identify the device, and an optional
     * [payload] for application developers to use.
     *
     * A second locator cannot be started while another one is already started.
     *
     * Once an application received the result PresenceLocator, a listener may be assigned to the
     * [PresenceLocator.listener] variable.  It will be used to send notifications to the application.
     *
     * Then, the Locator can be started using [start].
     *
     * @param presenceIdentifier - A developer-generated identifier which describes the device.
     * @param payload - Any data to associate with the device.
     * @param callback - receives the created locator, or a [PresenceError] when either the
     * presence identifier or the payload are invalid.
     */
    fun createLocatorWithIdentifier(
        presenceIdentifier: ByteArray,
        payload: String? = null,
        callback: (locator: PresenceLocator?, error: SdkError?) -> Unit
    ) {
        // Only a missing configure throws; identifier and payload errors arrive through the
        // callback.
        checkIfInitialized()
        locatorManager.createLocator(presenceIdentifier, payload, callback)
    }

    /**
     * These getters skip checkIfInitialized, so reading them before configure throws on the
     * lateinit property.
     */
    val active: PresenceLocator?
        get() {
            return locatorManager.getLocator()
        }

    val presenceUUID: UUID
        get() = locatorManager.getPresenceUUID()

    /** internal */
    internal fun notifyError(sdkError: SdkError) {
        locatorManager.notifyError(sdkError)
    }

    /** internal */
    internal fun notifyEvent(type: Int) {
        locatorManager.notifyEvent(type)
    }

    /** internal */
    internal fun notifyStarted() {
        locatorManager.notifyStarted()
    }

    /** internal */
    internal fun notifyStopped() {
        locatorManager.notifyStopped()
    }

    /**
     * Starts advertising a [PresenceLocator].
     * @param locator the locator to advertise.
     */
    fun start(locator: PresenceLocator) {
        checkIfInitialized()
        // This returns nothing. If a locator is already running, the error goes to that locator's
        // listener, not to the new one.
        locatorManager.start(locator)
    }

    /**
     * Stops advertising a [PresenceLocator].
     */
    fun stop(): SdkError? {
        checkIfInitialized()
        // A returned null only means stopping began; the locator stays active until notifyStopped
        // runs.
        return locatorManager.stop()
    }
}
