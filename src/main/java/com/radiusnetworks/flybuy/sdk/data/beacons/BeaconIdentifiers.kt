package com.radiusnetworks.flybuy.sdk.data.beacons

import java.util.UUID

/** The identifiers a scanned beacon advertises. */
data class BeaconIdentifiers(val uuid: UUID, val major: Int, val minor: Int, val txPower: Byte)
