/*
 * Converts between beacon regions and Android BLE scan types, using one 23-byte manufacturer
 * payload layout on both sides. The UUID sits at bytes 2–17, major at 18–19, minor at 20–21 and tx
 * power at 22.
 */
package com.radiusnetworks.flybuy.sdk.pickup.extensions

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import com.radiusnetworks.flybuy.sdk.data.beacons.BeaconIdentifiers
import com.radiusnetworks.flybuy.sdk.data.room.domain.BeaconRegion
import com.radiusnetworks.flybuy.sdk.util.toByteArray
import java.nio.ByteBuffer
import java.util.UUID

internal fun BeaconRegion.toScanFilter(): ScanFilter {
    val filterBuilder = ScanFilter.Builder()

    // Mask bytes left at zero match any value, so bytes 0–1 and 22 never restrict the filter.
    val manufacturerData = ByteArray(23)
    val manufacturerDataMask = ByteArray(23)

    // Always match on the full UUID. A mask byte of -1 (0xFF) checks every bit of its byte.
    manufacturerDataMask.fill(-1, 2, 18)

    uuid.toByteArray().copyInto(manufacturerData, 2, 0, 16)

    // Major is written big-endian, e.g. 300 becomes bytes 1 and 44; a null major leaves those
    // bytes unmasked, so any major matches.
    major?.let { major ->
        manufacturerData[18] = (major / 256).toByte()
        manufacturerData[19] = (major % 256).toByte()

        manufacturerDataMask[18] = -1
        manufacturerDataMask[19] = -1
    }

    minor?.let { minor ->
        manufacturerData[20] = (minor / 256).toByte()
        manufacturerData[21] = (minor % 256).toByte()

        manufacturerDataMask[20] = -1
        manufacturerDataMask[21] = -1
    }

    filterBuilder.setManufacturerData(0x4C, manufacturerData, manufacturerDataMask)

    return filterBuilder.build()
}

internal fun ScanResult.toBeaconIdentifiers(): BeaconIdentifiers? {
    val manufacturerSpecificData = scanRecord?.manufacturerSpecificData ?: return null
    val data: ByteArray? = manufacturerSpecificData.valueAt(0)

    // Only the first manufacturer entry is read, and a payload shorter than 23 bytes gives null.
    if (data == null || data.size < 23) return null

    val uuidBytes = ByteArray(16)

    data.copyInto(uuidBytes, 0, 2, 18)

    val byteBuffer = ByteBuffer.wrap(uuidBytes)

    // ByteBuffer reads big-endian by default, so bytes 2–9 form the high half of the UUID.
    val uuid = UUID(byteBuffer.long, byteBuffer.long)
    // Going through toUByte stops sign extension, so a byte of -1 adds 255, not -1.
    val major = data[18].toUByte().toUInt() * 256u + data[19].toUByte().toUInt()
    val minor = data[20].toUByte().toUInt() * 256u + data[21].toUByte().toUInt()
    val txPower = data[22]

    return BeaconIdentifiers(
        uuid = uuid,
        major = major.toInt(),
        minor = minor.toInt(),
        txPower = txPower
    )
}
