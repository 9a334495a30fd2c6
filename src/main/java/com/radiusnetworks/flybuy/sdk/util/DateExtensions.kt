package com.radiusnetworks.flybuy.sdk.util

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import java.util.Calendar

/** True when this calendar's date is the current date in its own time zone. */
fun Calendar.isToday(): Boolean {
    val now = Calendar.getInstance(timeZone)
    return get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
}

/** True when this instant falls on the current date in the device's time zone. */
fun Instant.isToday(): Boolean {
    val zone = ZoneId.systemDefault()
    return atZone(zone).toLocalDate() == Instant.now().atZone(zone).toLocalDate()
}
