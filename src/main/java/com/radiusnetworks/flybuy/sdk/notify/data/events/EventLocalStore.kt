/*
 * Local storage contract for saving Event records from suspending code.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.events

import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event

internal interface EventLocalStore  {
    suspend fun saveEvent(event: Event)
}
