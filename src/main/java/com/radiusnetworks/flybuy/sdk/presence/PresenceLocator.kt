package com.radiusnetworks.flybuy.sdk.presence

import android.text.TextUtils
import com.radiusnetworks.flybuy.sdk.util.getIntAt
import com.radiusnetworks.flybuy.sdk.util.getLongAt
import com.radiusnetworks.flybuy.sdk.util.toByteArray
import java.util.UUID

/**
 * Represents a bluetooth device which can broadcast up to 32 bytes of data, or allow a connection to a GATT server.
 *
 * To configure a PresenceLocator, use the [PresenceManager].createLocatorWithIdentifier method.  Use
 * [PresenceManager.start] or [PresenceManager.stop] to transition it through discrete states.
 */
data class PresenceLocator(
    val presenceUUID: UUID,
    val presenceIdentifier: ByteArray,
    val payload: String = "",
    internal val referenceRssi: Int = -70
) {
    /**
     * Only the most significant 64 bits of the UUID form the namespace written at offset 0.
     */
    private val presenceNamespace: ByteArray by lazy { presenceUUID.mostSignificantBits.toByteArray() }
    private var minor: Int = 0
    /**
     * Only the payload flag can be set here, so major is 0x02 with a non-empty payload and 0
     * without.
     */
    private val major: Int by lazy {
        computeFlags(false, !TextUtils.isEmpty(payload), false)
    }

    internal val gattUUID: UUID by lazy { presenceUUID }

    /** internal */
    internal val advertisingBytes: ByteArray by lazy {
        // namespace (bytes 0-7), identifier (bytes 8-15), major and minor (bytes 16-19)
        val bytes = ByteArray(size = 20)
        presenceNamespace.copyInto(bytes, 0)
        // LocatorManager.createLocator admits only 8-byte identifiers; a longer array makes
        // copyInto throw.
        presenceIdentifier.copyInto(bytes, 8)
        bytes[16] = ((major shr 8) and 0xFF).toByte()
        bytes[17] = (major and 0xFF).toByte()
        // minor is never changed in this class, so bytes 18-19 are always zero.
        bytes[18] = ((minor shr 8) and 0xFF).toByte()
        bytes[19] = (minor and 0xFF).toByte()
        bytes
    }

    /** internal */
    internal val identifierCharUUID: UUID by lazy {
        val uuidBytes = gattUUID.toByteArray()
        // The characteristic UUID is the service UUID with its first 32-bit int raised by one; for
        // example, leading 0x0000000A becomes 0x0000000B. The Int addition wraps on overflow.
        val integerPart = (uuidBytes.getIntAt(0) + 1).toByteArray()
        for (i in 0 until 4) {
            uuidBytes[i] = integerPart[i]
        }
        UUID(uuidBytes.getLongAt(0), uuidBytes.getLongAt(8))
    }

    /** internal */
    internal val payloadCharUUID: UUID by lazy {
        val uuidBytes = gattUUID.toByteArray()
        val integerPart = (uuidBytes.getIntAt(0) + 2).toByteArray()
        for (i in 0 until 4) {
            uuidBytes[i] = integerPart[i]
        }
        UUID(uuidBytes.getLongAt(0), uuidBytes.getLongAt(8))
    }


    /**
     * Required listener to receive events which are sent by a PresenceLocator.
     */
    var listener: LocatorListener? = null

    /**
     * The data class default would compare the ByteArray by reference, so equals and hashCode use
     * content instead. The listener is left out, so locators differing only in their listener are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (PresenceLocator::class.java != other?.javaClass) return false

        other as PresenceLocator

        if (presenceUUID != other.presenceUUID) return false
        if (!presenceIdentifier.contentEquals(other.presenceIdentifier)) return false
        if (payload != other.payload) return false
        return referenceRssi == other.referenceRssi
    }

    override fun hashCode(): Int {
        var result = presenceUUID.hashCode()
        result = 31 * result + presenceIdentifier.contentHashCode()
        result = 31 * result + payload.hashCode()
        result = 31 * result + referenceRssi
        return result
    }
}
