/*
 * Checks whether the current local date-time falls strictly between the start of startDay and the
 * end of endDay, using the device's default time zone. A startDay that cannot be parsed as an ISO
 * date throws.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.domain

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

fun Campaign.isWithinSchedule(): Boolean {
    val currentTime = LocalDateTime.now()
    val start = LocalDate.parse(startDay)
    val end = LocalDate.parse(endDay)

    return currentTime.isAfter(start.atTime(LocalTime.MIN)) &&
            currentTime.isBefore(end.atTime(LocalTime.MAX))
}
