package com.radiusnetworks.flybuy.sdk.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.app.toSdkConfig
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.notify.NotifyConfig
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.logging.logv
import com.radiusnetworks.flybuy.sdk.notify.beacon.BeaconScanner
import com.radiusnetworks.flybuy.sdk.notify.data.areaofinterest.AreaOfInterestRepositoryImpl
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignRemoteDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignRepositoryImpl
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyError
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyErrorType
import com.radiusnetworks.flybuy.sdk.notify.data.events.EventStore
import com.radiusnetworks.flybuy.sdk.notify.data.events.EventUploader
import com.radiusnetworks.flybuy.sdk.notify.data.sites.SiteRepositoryImpl
import com.radiusnetworks.flybuy.sdk.notify.data.sites.SiteSyncerImpl
import com.radiusnetworks.flybuy.sdk.notify.geofence.addGeofencesForRegion
import com.radiusnetworks.flybuy.sdk.notify.geofence.addGeofencesForSites
import com.radiusnetworks.flybuy.sdk.notify.geofence.createNotifications
import com.radiusnetworks.flybuy.sdk.notify.geofence.isFlyBuyNotification
import com.radiusnetworks.flybuy.sdk.notify.geofence.removeApproachGeofences
import com.radiusnetworks.flybuy.sdk.notify.geofence.removeSiteGeofences
import com.radiusnetworks.flybuy.sdk.notify.operation.CampaignOperations
import com.radiusnetworks.flybuy.sdk.notify.operation.NotifyEventRecorder
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.sync.SyncWorker
import com.radiusnetworks.flybuy.sdk.notify.util.isNotifySyncNeeded
import com.radiusnetworks.flybuy.sdk.notify.util.isRequestNeeded
import com.radiusnetworks.flybuy.sdk.notify.util.setLastRequestTime
import com.radiusnetworks.flybuy.sdk.notify.util.setSyncTime
import com.radiusnetworks.flybuy.sdk.notify.util.showCampaignNotification
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder
import com.radiusnetworks.flybuy.sdk.util.hasFineAndBackgroundLocationPermissions
import com.radiusnetworks.flybuy.sdk.util.hasFineLocationPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * This class is used to configure FlyBuy Notify
 */
class NotifyManager private constructor(unit: Unit) {
    internal var config: NotifyConfig? = null
    /**
     * Default site limit until the config supplies a non-negative notifyMaxSites.
     */
    internal var maxSites = 5
        private set
    internal lateinit var applicationContext: Context
    internal lateinit var notifyOperation: CampaignOperations
    internal lateinit var notifyEventOperation: NotifyEventRecorder

    private val configObserver = Observer<AppResponse> {
        // Negative values are ignored and keep the previous limit.
        it.data?.notifyMaxSites?.toInt()?.let { maxSites -> if (maxSites >= 0) this.maxSites = maxSites }
        it.data?.toSdkConfig()?.notifyConfig?.let { notifyConfig -> this.config = notifyConfig }
        // Every config change asks for a sync, and sync itself checks whether one is due.
        sync()
    }
    private val openOrdersObserver = Observer<List<Order>> {
        // An empty list leaves stored campaigns untouched.
        if (it.isNotEmpty()) {
            notifyOperation.purgeCampaigns()
        }
    }

    private var lastKnownLocation: Location? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var initialized = false

    /**
     * Configures this manager.
     *
     * Subsequent invocations are ignored.
     * @param context used to set up the Notify database, the notification channel and the location client
     */
    fun configure(context: Context) {
        // initialized is set only at the end, so a call that throws before then lets a later call
        // run the setup again.
        if (initialized) return

        // Only the application context is kept, so this singleton does not hold on to the caller's
        // context.
        applicationContext = context.applicationContext

        val notifyDatabase = NotifyDatabase.getInstance(context)
        notifyOperation = CampaignOperations(
            CampaignRepositoryImpl(notifyDatabase),
            SiteRepositoryImpl(notifyDatabase),
            AreaOfInterestRepositoryImpl(notifyDatabase),
            CampaignRemoteDataSource(context),
            SiteSyncerImpl(context)
        )
        notifyEventOperation =
            NotifyEventRecorder(
                EventStore(notifyDatabase),
                EventUploader(applicationContext)
            )

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // remove the old geofence notification channel
            notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_GEOFENCE)

            val notifyChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_NOTIFY,
                context.getString(R.string.notif_flybuy_notify_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply { setShowBadge(false) }
            notificationManager.createNotificationChannel(notifyChannel)
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        // Both observers read the lateinit fields set above, and the config observer calls sync,
        // so they are registered only after those fields exist.
        FlyBuyCore.config.addConfigChangeListener(configObserver)
        FlyBuyCore.orders.addOpenOrdersChangeListener(openOrdersObserver)

        notifyEventOperation.scheduleAnalyticsSync()
        // enqueueWorker blocks on WorkManager's answer, so it runs off the caller's thread.
        CoroutineScope(Dispatchers.IO).launch { enqueueWorker() }

        initialized = true
        logv(false, "NotifyManager configured")
    }

    /**
     * Registers geofences for the given [sites].
     * When the user enters one of them, a notification based on
     * [notificationInfo] is shown.
     *
     * @param sites list of [Site]s that will have geofences added
     * @param notificationInfo configuration of the notifications
     * @param callback receives the error, if any.
     */

    @Deprecated(
        message = "This method for using Notify has been deprecated.",
        replaceWith = ReplaceWith("")
    )
    fun createForSites(
        sites: List<Site>,
        notificationInfo: NotificationInfo,
        callback: (error: SdkError?) -> Unit
    ) {
        addGeofencesForSites(sites, notificationInfo, callback)
    }

    /**
     * Registers geofences for the sites in the given [region].
     * When the user enters one of them, a notification based on
     * [notificationInfo] is shown.
     *
     * @param region the [CircularRegion] to look for sites in
     * @param notificationInfo configuration of the notifications
     * @param callback receives the list of [Site]s and the error, if any
     */

    @Deprecated(
        message = "This method for using Notify has been deprecated.",
        replaceWith = ReplaceWith("")
    )
    fun createForSitesInRegion(
        region: CircularRegion,
        notificationInfo: NotificationInfo,
        callback: (List<Site>?, SdkError?) -> Unit
    ) {
        addGeofencesForRegion(region, notificationInfo, callback)
    }

    /**
     * Clears the Notify geofences.
     *
     * @param callback receives the error, if any.
     */

    @Deprecated(
        message = "This method for using Notify has been deprecated.",
        replaceWith = ReplaceWith("")
    )
    fun clear(
        callback: (error: SdkError?) -> Unit
    ) = removeSiteGeofences(callback)

    /**
     * Call when a permission change occurred for the device
     */
    fun onPermissionChanged() {
        // Beacon scanning is scheduled only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BeaconScanner.scheduleBeaconScan(applicationContext)
        }
        sync()
    }

    /**
     * Checks if the given intent is from a geofence
     * @param intent intent which may have originated from a geofence
     * @return true if the given intent originated from a flybuy geofence, false otherwise
     */

    @Deprecated(
        message = "This method for using Notify has been deprecated.",
        replaceWith = ReplaceWith("")
    )
    fun isFlybuyNotifyIntent(intent: Intent): Boolean = isFlyBuyNotification(intent)

    /**
     * Handles an intent from a Notify campaign notification: records the click,
     * opens the campaign's deep link, if any, and returns the campaign's metadata.
     * @param intent an intent which may have originated from a Notify campaign notification
     * @return the campaign metadata, or null if the intent is not from a Notify campaign
     */

    fun handleNotification(intent: Intent): Map<String, String>? {
        // Null is returned only when the message source is not a Notify campaign.
        if (intent.getStringExtra(INTENT_EXTRA_MESSAGE_SOURCE) != INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY_CAMPAIGN) {
            return null
        }

        // activeNotifications is available from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // drop the group summary once at most one campaign notification is left
            val existingNotifications =
                notificationManager.activeNotifications.filter { it.notification.group == NOTIFY_CAMPAIGN_GROUP_KEY }
            // The group summary is cancelled when at most one active notification remains in the
            // campaign group.
            if (existingNotifications.size <= 1) {
                notificationManager.cancel(
                    NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_TAG,
                    NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_ID
                )
            }
        }

        // A missing campaign extra yields 0.
        val campaignId = intent.getIntExtra(INTENT_EXTRA_CAMPAIGN_ID, 0)
        // siteId stays null when the extra is absent, so an absent site differs from a site ID of
        // 0.
        val siteId = if (intent.hasExtra(INTENT_EXTRA_SITE_ID)) {
            intent.getIntExtra(INTENT_EXTRA_SITE_ID, 0)
        } else null

        val campaign = notifyOperation.getCampaign(campaignId)

        // The click is recorded even when the campaign is not found locally.
        notifyEventOperation.trackNotificationClicked(campaignId, siteId?.toString())

        campaign?.content?.deepLinkUrl?.let { openDeepLink(applicationContext, it) }

        // A campaign intent never returns null: an unknown campaign or absent metadata gives an
        // empty map.
        return campaign?.content?.metadata ?: emptyMap()
    }

    /**
     * Syncs Notify campaigns and sites with the API when a sync is due
     * or [force] is set.
     *
     * @param callback receives the error, if any.
     */

    fun sync(
        force: Boolean = false,
        callback: ((error: SdkError?) -> Unit)? = null
    ) {
        // On this path the callback runs synchronously on the caller's thread with no error.
        if (!force && !applicationContext.isNotifySyncNeeded()) {
            callback?.invoke(null)
            return
        }

        // Each call starts its own scope on the IO dispatcher, not tied to any lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            // Approach geofences are removed and beacon scanning stopped before the config and
            // permission checks, so a sync that then fails on those checks leaves both off until a
            // later sync succeeds.
            clearAllNotifications()

            if (force) {
                // A forced sync clears local campaigns even when it then stops with NOT_ENABLED or
                // NO_LOCATION_PERMISSION.
                notifyOperation.clearLocalCampaigns()
            }

            if (this@NotifyManager.config == null) {
                callback?.invoke(NotifyError(NotifyErrorType.NOT_ENABLED))
                return@launch
            }
            // Both fine and background location are required to continue.
            if (!applicationContext.hasFineAndBackgroundLocationPermissions()) {
                callback?.invoke(NotifyError(NotifyErrorType.NO_LOCATION_PERMISSION))
                return@launch
            }
            config?.let {
                if (applicationContext.hasFineLocationPermission()) {
                    // A failed location task leaves the previous lastKnownLocation in place.
                    fusedLocationClient?.lastLocation?.addOnCompleteListener(Dispatchers.IO.asExecutor()) { locationTask ->
                        if (locationTask.isSuccessful) lastKnownLocation = locationTask.result
                        // The sync time is stored only when syncDatabase reports no error.
                        syncDatabase(force, it) { e ->
                            e ?: applicationContext.setSyncTime(System.currentTimeMillis())

                            callback?.invoke(e)
                        }
                    }
                }
            }

            // schedule analytics workers as well
            notifyEventOperation.scheduleAnalyticsSync()
        }
    }

    /**
     * Schedules the periodic sync worker unless one is already scheduled.
     */
    internal fun enqueueWorker() {
        // get() blocks the calling thread until WorkManager returns the work infos.
        val workRunning = WorkManager.getInstance(applicationContext)
            .getWorkInfosByTag(NOTIFY_SYNC_WORK_NAME)
            .get()
        // Any work carrying the tag, whatever its state, prevents a new request from being
        // enqueued.
        if (workRunning.isNotEmpty()) return

        // A random delay of 0 to 7199 seconds, just under two hours, spreads the first sync across
        // devices.
        val randomDelay = (0..7199).random().toLong() // Random offset in seconds

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Repeats every 3 hours with a 5-minute flex, so each run falls in the last 5 minutes of
        // its period.
        val syncWork = PeriodicWorkRequestBuilder<SyncWorker>(3, TimeUnit.HOURS, 5, TimeUnit.MINUTES)
            .setInitialDelay(randomDelay, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .addTag(NOTIFY_SYNC_WORK_NAME)
            .build()

        // REPLACE is reached only when no work with this tag was found above.
        WorkManager.getInstance(applicationContext)
            .enqueueUniquePeriodicWork(
                NOTIFY_SYNC_WORK_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                syncWork
            )
    }

    /**
     * Runs synchronously and always resumes with null.
     */
    private suspend fun clearAllNotifications(): Exception? = suspendCoroutine { continuation ->
        removeApproachGeofences()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BeaconScanner.stopScheduledScan(applicationContext)
        }
        continuation.resume(null)
    }

    private fun syncDatabase(forced: Boolean, notifyConfig: NotifyConfig, callback: (error: SdkError?) -> Unit) {
        // Notifications are recreated and the beacon scan rescheduled whether or not the fetch
        // returned an error.
        getRemoteData(forced, notifyConfig.defaultSiteSearchRadiusMeters) { error ->
            createNotifications()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BeaconScanner.scheduleBeaconScan(applicationContext)
            }
            callback.invoke(error)
        }
    }

    private fun getRemoteData(
        forced: Boolean,
        radius: Float,
        callback: (error: SdkError?) -> Unit
    ) {
        // Unless forced, remote data is fetched only when isRequestNeeded allows it, and the
        // callback then gets no error.
        if (!forced && !applicationContext.isRequestNeeded()) {
            callback.invoke(null)
            return
        }

        notifyOperation.fetchRemoteCampaigns { _, error ->
            if (error != null) {
                callback.invoke(error)
                return@fetchRemoteCampaigns
            }

            // The request time is stored once campaigns are fetched, so a later failure on
            // location or nearby sites still counts as a completed request.
            applicationContext.setLastRequestTime(System.currentTimeMillis())
            notifyOperation.reloadCampaigns()
            // Fetched campaigns start out not deferred, so an open order defers them again.
            if (FlyBuyCore.orders.open.isNotEmpty()) notifyOperation.purgeCampaigns()
            // Without a location, the error is reported after campaigns have already been
            // reloaded, and nearby sites are not fetched.
            val location = lastKnownLocation ?: run {
                callback.invoke(NotifyError(NotifyErrorType.LOCATION_UNAVAILABLE))
                return@fetchRemoteCampaigns
            }
            notifyOperation.fetchNearbySites(location.latitude, location.longitude, radius) { _, e ->
                callback.invoke(e)
            }
        }
    }

    private fun openDeepLink(context: Context, deepLinkUrl: String) {
        // An empty URL opens nothing.
        if (deepLinkUrl.isEmpty()) return

        // A failure to start the activity is logged instead of thrown.
        try {
            ContextCompat.startActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null)
        } catch (e: Exception) {
            loge(true, e)
        }
    }

    /**
     * Unknown or deferred campaigns produce neither a notification nor a triggered event.
     */
    internal fun showCampaignNotificationIfNotDeferred(campaignId: Int, siteId: Int?) {
        notifyOperation
            .getCampaign(campaignId)
            ?.takeIf { !it.isDeferred }
            ?.let {
                val notificationManager =
                    applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.showCampaignNotification(applicationContext, it, siteId)

                notifyEventOperation.trackNotificationTriggered(campaignId, siteId?.toString())
            }
    }

    /**
     * A single shared instance, built with a Unit argument.
     */
    companion object : SingletonHolder<NotifyManager, Unit>(::NotifyManager) {

        /** An action signifying a geofence V1 event occurred */
        const val ACTION_GEOFENCE_V1_EVENT = "com.radiusnetworks.flybuy.sdk.notify.ACTION_GEOFENCE_EVENT"

        const val ACTION_GEOFENCE_CAMPAIGN_EVENT =
            "com.radiusnetworks.flybuy.sdk.notify.ACTION_CAMPAIGN_EVENT"

        /** The request code for the geofence PendingIntent */
        const val PENDING_INTENT_GEOFENCE_REQUEST_CODE = 0

        const val PENDING_INTENT_CAMPAIGN_GEOFENCE_REQUEST_CODE = 5141338

        const val NOTIFICATION_ID_FLYBUY_NOTIFY = 5141337

        /** The call back content that differentiates between a FlyBuy Notify request and another
         *  application's request.
         *
         *  Value: [INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY]
         */
        const val INTENT_EXTRA_MESSAGE_SOURCE = "message_source"

        const val INTENT_EXTRA_CAMPAIGN_ID = "extra_notify_campaign_id"

        const val INTENT_EXTRA_SITE_ID = "extra_notify_site_id"

        /** The notification info to use for the geofence based notifications */
        const val INTENT_EXTRA_NOTIFICATION_INFO = "EXTRA_NOTIFICATION_INFO"

        /** The message content for a flybuy geofence notification. */
        const val INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY = "flybuy.notify"

        const val INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY_CAMPAIGN = "flybuy.notify.campaign"

        /** The old geofence notification channel ID, deleted on configure */
        private const val NOTIFICATION_CHANNEL_GEOFENCE = "notification_channel_flybuy_geofence"

        const val NOTIFICATION_CHANNEL_NOTIFY = "notification_channel_flybuy_notify"

        const val NOTIFY_CAMPAIGN_GROUP_KEY =
            "com.radiusnetworks.flybuy.sdk.notify.CAMPAIGN_NOTIFICATION_GROUP"

        const val NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_TAG = "flybuy_notify_campaign_group"

        const val NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_ID = 0

        private const val NOTIFY_SYNC_WORK_NAME = "FLYBUY_NOTIFY_SYNC_WORK"
    }
}
