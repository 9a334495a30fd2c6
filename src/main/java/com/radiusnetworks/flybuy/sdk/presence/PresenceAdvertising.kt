/*
 * Packs three booleans into a flag value and builds the 24-byte advertising frame: two fixed
 * leading bytes, the locator's 20 advertising bytes, the reference RSSI, and the low byte of the
 * version.
 */
package com.radiusnetworks.flybuy.sdk.presence

/** Computes a flags value from the given booleans.
 * @return the flag as an integer.
 */
internal fun computeFlags(isBatteryLow: Boolean, hasPayload: Boolean, isLookingForFriends: Boolean): Int {
    var flags = 0

    // Flags combine by OR, so a low battery with a payload gives 0x03.
    if (isBatteryLow) flags = flags.or(0x01)
    if (hasPayload) flags = flags.or(0x02)
    if (isLookingForFriends) flags = flags.or(0x04)

    return flags
}

internal fun buildAdvertisingFrame(locator: PresenceLocator, version: Int): ByteArray {
    return ByteArray(size = 24) {
        when (it) {
            0 -> 0xBE.toByte()
            1 -> 0xAC.toByte()
            in 2..21 -> locator.advertisingBytes[it-2]
            22 -> locator.referenceRssi.toByte()
            // Only the low 8 bits are kept, so version 0x101 is written as 0x01.
            23 -> (version and 0xff).toByte()
            else -> 0x00
        }
    }
}
