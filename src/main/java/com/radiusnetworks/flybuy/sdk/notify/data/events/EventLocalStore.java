package com.radiusnetworks.flybuy.sdk.notify.data.events;

import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface EventLocalStore {
	/**
	 * This is a suspending save, and the continuation parameter lets Kotlin coroutines await it.
	 */
	Object saveEvent(Event event, Continuation<? super Unit> continuation);

}
