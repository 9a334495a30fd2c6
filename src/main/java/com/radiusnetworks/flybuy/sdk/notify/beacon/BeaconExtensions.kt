/*
 * Converts between beacon regions and the BLE manufacturer-data layout in both directions.
 * toScanFilter writes a region's UUID and optional major and minor into a 23-byte data array with
 * a matching mask. toBeaconIdentifiers reads the same offsets back out of a scan result. Both
 * sides handle the UUID through ByteBuffer, so it is in big-endian order either way.
 */
package com.radiusnetworks.flybuy.sdk.notify.beacon

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult

import com.radiusnetworks.flybuy.sdk.data.beacons.BeaconIdentifiers
import com.radiusnetworks.flybuy.sdk.notify.model.NotifyBeaconRegion
import com.radiusnetworks.flybuy.sdk.notify.util.toLittleEndianInt

import java.nio.ByteBuffer
import java.util.UUID

fun NotifyBeaconRegion.toScanFilter(): ScanFilter {
  return ScanFilter.Builder()
    .apply {
      val manufacturerId = 0x4c
      // Matches the UUID always, and major / minor only when the region sets them
      val manufacturerData = byteArrayOf(
        0x00, 0x00,                      /* PROXIMITY-UUID                              */
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0x00, 0x00,             /* MAJOR               */
        0x00, 0x00,                      /* MINOR                                       */
        0x00                /* MANUFACTURER DATA / STRENGTH INDICATOR  */
      )
      // The mask must have the same 23-byte length as the data. A mask byte of -1 (0xFF) checks
      // every bit of its byte.
      val manufacturerDataMask = byteArrayOf(
        0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 0, 0, 0, 0, 0
      )
      // The UUID fills offsets 2 to 17, which are exactly the bytes the mask already checks.
      System.arraycopy(uuid.toBytes(), 0, manufacturerData, 2, 16)
      // Major is stored high byte first at 18 and 19, so 300 gives 1 and 44. These bytes are
      // unmasked only when major is set, which lets a null major match any value.
      this@toScanFilter.major?.let { target ->
        manufacturerData[18] = (target / 256).toByte()
        manufacturerData[19] = (target % 256).toByte()
        manufacturerDataMask[18] = -1
        manufacturerDataMask[19] = -1
      }
      this@toScanFilter.minor?.let { target ->
        manufacturerData[20] = (target / 256).toByte()
        manufacturerData[21] = (target % 256).toByte()
        manufacturerDataMask[20] = -1
        manufacturerDataMask[21] = -1
      }

      setManufacturerData(
        manufacturerId,
        manufacturerData,
        manufacturerDataMask
      )
    }
    .run {
      build()
    }
}

internal fun UUID.toBytes(): ByteArray {
  return ByteBuffer.wrap(ByteArray(16)).let { buffer ->
    buffer.putLong(this.mostSignificantBits)
    buffer.putLong(this.leastSignificantBits)
    buffer.array()
  }
}

/**
 * Returns null when there is no scan record, no manufacturer data, or the first entry is shorter
 * than 23 bytes. Only the first manufacturer entry is read, whatever its id.
 */
internal fun ScanResult.toBeaconIdentifiers(): BeaconIdentifiers? =
  this.scanRecord?.manufacturerSpecificData?.let { scanRecordData ->
    scanRecordData.valueAt(0)
  }?.takeIf { scanData ->
    scanData.size >= 23
  }?.let { scanData ->
    val uuidBytes = ByteArray(16)
    System.arraycopy(scanData, 2, uuidBytes, 0, 16)

    val scanUuidBuffer = ByteBuffer.wrap(uuidBytes)
    val scanUuid = UUID(scanUuidBuffer.long, scanUuidBuffer.long)
    // The bytes are passed low first to toLittleEndianInt, the reverse of the high-first order
    // toScanFilter writes.
    val scanMajor = byteArrayOf(
      scanData[19],
      scanData[18]
    ).toLittleEndianInt()
    val scanMinor = byteArrayOf(
      scanData[21],
      scanData[20]
    ).toLittleEndianInt()
    val scanTxPower = scanData[22]

    BeaconIdentifiers(
      scanUuid,
      scanMajor,
      scanMinor,
      scanTxPower
    )
  }
