/*
 * Paired Room type converters; null maps to null in both directions.
 */
package com.radiusnetworks.flybuy.sdk.data.room

import androidx.room.TypeConverter
import com.radiusnetworks.flybuy.sdk.data.common.InputType
import org.threeten.bp.Instant
import java.util.UUID

/** Column forms of the core database: UUIDs, instants (ISO-8601) and input types as text. */
class RoomConverters {
    @TypeConverter
    fun uuidToString(uuid: UUID?): String? = uuid?.toString()

    /**
     * UUID.fromString throws IllegalArgumentException on text that is not a UUID, unlike the
     * lenient parsing in the order mappers.
     */
    @TypeConverter
    fun fromString(value: String?): UUID? = value?.let { UUID.fromString(it) }

    /**
     * Instant.parse throws on text that is not an ISO-8601 instant.
     */
    @TypeConverter
    fun toInstant(value: String?): Instant? = value?.let { Instant.parse(it) }

    @TypeConverter
    fun fromInstant(instant: Instant?): String? = instant?.toString()

    /**
     * An unknown name reads back as null rather than throwing.
     */
    @TypeConverter
    fun toInputType(value: String?): InputType? = InputType.from(value)

    @TypeConverter
    fun fromInputType(inputType: InputType?): String? = inputType?.name
}
