/*
 * Declares one event-upload operation that reports its outcome by calling the supplied block with
 * an SdkError.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.events;

import com.radiusnetworks.flybuy.sdk.data.common.SdkError;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface EventSyncer {
	public void uploadEvents(Function1<? super SdkError, Unit> block);
}
