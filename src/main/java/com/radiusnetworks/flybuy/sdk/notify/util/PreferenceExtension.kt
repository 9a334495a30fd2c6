package com.radiusnetworks.flybuy.sdk.notify.util

import android.content.Context

import com.radiusnetworks.flybuy.sdk.util.isToday

import java.util.Calendar
import java.util.Date

/**
 * All keys below share this private preferences file; renaming it drops the stored times and
 * interval.
 */
private const val PREFERENCES = "FLYBUY_NOTIFY_PREFS"

/**
 * Utility function to return the time of the last notification request made by this library (in ms)
 *
 * @return the time of the last request in epoch milliseconds
 */
internal val Context.lastRequestTime: Long
  get() = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    .getLong("FLYBUY_NOTIFY_LAST_REQUEST_TIME", 0L)

/**
 * Utility function to set the time of the last notification request made by this library (in ms)
 *
 * @param lastRequestTime the current time in epoch milliseconds
 */
internal fun Context.setLastRequestTime(lastRequestTime: Long) =
  getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    .edit()
    .putLong("FLYBUY_NOTIFY_LAST_REQUEST_TIME", lastRequestTime)
    .apply()

/**
 * Utility to return the minimum time between notification requests
 *
 * @return the time interval in seconds
 */
private val Context.minRequestIntervalSeconds: Long
  get() = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    .getLong("FLYBUY_NOTIFY_MIN_REQUEST_INTERVAL_SECONDS", 0L)

/**
 * Utility function to set the time of the last notification sync
 *
 * @param syncTime the sync time in epoch milliseconds
 */
internal fun Context.setSyncTime(syncTime: Long) =
  getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    .edit()
    .putLong("FLYBUY_NOTIFY_SYNC_TIME", syncTime)
    .apply()

/**
 * Utility to set the minimum time between notification requests
 *
 * @param seconds the time interval in seconds
 */
internal fun Context.setMinRequestIntervalSeconds(seconds: Long) =
  getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    .edit()
    .putLong("FLYBUY_NOTIFY_MIN_REQUEST_INTERVAL_SECONDS", seconds)
    .apply()

/**
 * Utility to return the indication if a notification sync is required
 *
 * @return true if sync is required
 */
internal fun Context.isNotifySyncNeeded(): Boolean {
  // checks to see if last sync is previous day
  val lastSync = lastNotifySyncTime
  // With no stored sync the time is 0, which is not today, so a sync is needed. A stored time in
  // the future always returns false.
  val lastCal = Calendar.getInstance().apply { time = Date(lastSync) }

  // Fire a sync only if the last sync time was from previous day
  return System.currentTimeMillis() > lastSync && !lastCal.isToday()
}

/**
 * Utility to return the indication if a notification receive request is required
 *
 * @return true if request is required
 */
internal fun Context.isRequestNeeded(): Boolean {
  // checks to see if last request is previous day
  val lastRequest = lastRequestTime
  // The interval is stored in seconds and the times in ms. With 3600 s, more than 3,600,000 ms
  // must pass and the last request must be on another day. With 0, only the day check applies.
  val lastCal = Calendar.getInstance().apply { time = Date(lastRequest) }

  // Return true if the minimum interval has passed and the last request time was from a previous day
  return System.currentTimeMillis() - lastRequest > 1000 * minRequestIntervalSeconds &&
    !lastCal.isToday()
}

/**
 * Utility to get the last time a notification sync was performed
 *
 * @return the time of the last sync in epoch milliseconds
 */
val Context.lastNotifySyncTime: Long
  get() = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    .getLong("FLYBUY_NOTIFY_SYNC_TIME", 0L)
