/*
 * Event store backed by NotifyDatabase, saving each event by inserting it through the database's
 * event DAO.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.events

import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event

internal class EventStore(private val db: NotifyDatabase) : EventLocalStore {
    override suspend fun saveEvent(event: Event) {
        db.eventDao().insert(event)
    }
}
