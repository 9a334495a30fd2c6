package com.radiusnetworks.flybuy.sdk.util

import java.nio.ByteBuffer
import java.util.UUID

/** Big-endian Int from the 4 bytes starting at [index]. */
fun ByteArray.getIntAt(index: Int): Int = ByteBuffer.wrap(this, index, 4).int

/** Big-endian Long from the 8 bytes starting at [index]. */
fun ByteArray.getLongAt(index: Int): Long = ByteBuffer.wrap(this, index, 8).long

/** The 4 bytes of this Int, most significant first. */
fun Int.toByteArray(): ByteArray = ByteBuffer.allocate(4).putInt(this).array()

/** The 8 bytes of this Long, most significant first. */
fun Long.toByteArray(): ByteArray = ByteBuffer.allocate(8).putLong(this).array()

/** The 16 bytes of this UUID: the most significant half first, each half big-endian. */
fun UUID.toByteArray(): ByteArray {
    val byteBuffer = ByteBuffer.wrap(ByteArray(16))
    byteBuffer.putLong(mostSignificantBits)
    byteBuffer.putLong(leastSignificantBits)
    return byteBuffer.array()
}
