package com.radiusnetworks.flybuy.sdk.notify.util

/**
 * Extension function to convert a Byte value to an unsigned Int
 *
 * @return the Int value of the byte
 */
internal fun Byte.toUnsignedInt(): Int = toInt() and 0xFF

/**
 * Extension function to convert the first 4 bytes to an Int in little endian order
 *
 * @return the little endian value of the 4 byte array
 */
internal fun ByteArray.toLittleEndianInt(): Int = foldIndexed(0) { index, result, byte ->
  if (index < 4) result + (byte.toUnsignedInt() shl (8 * index)) else result
}
