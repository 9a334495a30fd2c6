/*
 * Uploads stored notify events to the API in batches and deletes each batch from the local
 * database once the server accepts it. The override reads every stored event, splits the list into
 * chunks and sends them one at a time through the list overload, stopping at the first error. The
 * list overload sends one request per call, tagged with the app instance id. Each onResult
 * receives either an error or null.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.events

import android.content.Context
import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.model.NotifyEventData
import com.radiusnetworks.flybuy.api.network.common.ApiEmptyResponse
import com.radiusnetworks.flybuy.api.network.common.ApiSuccessResponse
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.executeApi
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event
import com.radiusnetworks.flybuy.sdk.notify.room.domain.toNotifyEvent
import com.radiusnetworks.flybuy.sdk.util.appInstanceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class EventUploader(private val applicationContext: Context): EventSyncer {
    override fun uploadEvents(onResult: ((SdkError?) -> Unit)?) {
        CoroutineScope(Dispatchers.IO).launch {
            val events = NotifyDatabase.getInstance(applicationContext).eventDao().getAll()
            val notifyManager = NotifyManager.getInstance()
            // With no config or no limit set, chunks hold 20 events, so 45 events upload as 20, 20
            // and 5.
            val limit = notifyManager.config?.analyticsEventLimit ?: 20
            events.chunked(limit).forEach {
                // This wrapper is required since we call an async function in a for loop
                // wait for one group of events to upload before continuing to the next
                val lastResult = suspendCoroutine { continuation ->
                    uploadEvents(it) { result ->
                        continuation.resume(result)
                    }
                }
                // A non-null error stops the loop, so later chunks stay stored for the next call.
                if (lastResult != null) {
                    onResult?.invoke(lastResult)
                    return@launch
                }
            }
            // Reached when every chunk succeeds, or at once if the table is empty, since chunking
            // an empty list yields no chunks.
            onResult?.invoke(null)
        }
    }

    fun uploadEvents(events: List<Event>, onResult: ((SdkError?) -> Unit)?) {
        val notifyEventData = NotifyEventData(
            applicationContext.appInstanceId,
            events.map { it.toNotifyEvent() }
        )
        CoroutineScope(Dispatchers.IO).launch {
            executeApi(applicationContext, call = {
                FlyBuyApi.notifyEvent(notifyEventData)
            }, mapper = { }, handle = { response ->
                if (response is ApiSuccessResponse || response is ApiEmptyResponse) {
                    // runBlocking makes the suspending deletes finish before this handle block
                    // returns.
                    runBlocking {
                        val eventDao = NotifyDatabase.getInstance(applicationContext).eventDao()
                        // Only the events sent in this request are removed, matched by guid.
                        events.forEach { eventDao.deleteByGuid(it.guid) }
                    }
                }
            }, complete = { _, error ->
                onResult?.invoke(error)
            })
        }
    }
}
