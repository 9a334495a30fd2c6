/*
 * Optional start and end of a pickup window, embedded in Order's columns.
 */
package com.radiusnetworks.flybuy.sdk.data.room.domain

import org.threeten.bp.Instant

data class PickupWindow(val start: Instant?, val end: Instant?)
