/*
 * Converts the notify database's non-primitive column types to and from strings for Room. Maps,
 * integer lists and campaign content are stored as Gson JSON. Instants and offset date-times are
 * stored as ISO-8601 text, and enums by constant name, each paired with a reader that parses that
 * form back.
 */
package com.radiusnetworks.flybuy.sdk.notify.room

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent
import com.radiusnetworks.flybuy.sdk.notify.model.NotificationEventType
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime

class NotifyTypeConverters {
  // JSON
  private class MapTypeToken : TypeToken<Map<String, String>>()

  @TypeConverter
  fun jsonToMap(value: String): Map<String, String>? = try {
    Gson().fromJson(value, MapTypeToken().type)
  } catch (e: Exception) {
    loge(true, e)
    null
  }

  @TypeConverter
  fun jsonToIntegerList(value: String): List<Int>? = try {
    Gson().fromJson(value, Array<Int>::class.java).toList()
  } catch (e: Exception) {
    loge(true, e)
    null
  }

  @TypeConverter
  fun toContent(value: String): CampaignContent? = try {
    Gson().fromJson(value, CampaignContent::class.java)
  } catch (e: Exception) {
    loge(true, e)
    null
  }

  @TypeConverter
  fun integerListToJson(list: List<Int>?): String? = list?.let { Gson().toJson(list) }

  /**
   * Unlike the other writers, a null map is not stored as SQL null: Gson writes it as the text
   * "null", which jsonToMap reads back as null.
   */
  @TypeConverter
  fun mapToJson(map: Map<String, String>?): String = Gson().toJson(map)

  @TypeConverter
  fun fromContent(content: CampaignContent?): String? = content?.let { Gson().toJson(content) }

  // Instant
  @TypeConverter
  fun instantToString(instant: Instant?): String? = instant?.toString()

  /**
   * Unlike the JSON readers, parse errors are not caught here, so the text must be in the form
   * instantToString wrote.
   */
  @TypeConverter
  fun stringToInstant(value: String?): Instant? = value?.let { Instant.parse(it) }

  // OffsetDateTime
  @TypeConverter
  fun offsetDateTimeToString(time: OffsetDateTime?): String? = time?.toString()

  @TypeConverter
  fun stringToOffsetDateTime(value: String?): OffsetDateTime? = value?.let { OffsetDateTime.parse(it) }

  // Enums
  @TypeConverter
  fun fromTargetingType(type: NotifyCampaignTargetingType): String = type.name

  /**
   * valueOf throws for any name not among the current constants. Renaming or removing a constant
   * therefore makes rows that hold the old name unreadable.
   */
  @TypeConverter
  fun toTargetingType(type: String): NotifyCampaignTargetingType =
    NotifyCampaignTargetingType.valueOf(type)

  @TypeConverter
  fun fromRepeatability(type: NotifyRepeatability): String = type.name

  @TypeConverter
  fun toRepeatability(type: String): NotifyRepeatability =
    NotifyRepeatability.valueOf(type)

  @TypeConverter
  fun eventTypeToString(type: NotificationEventType): String = type.name

  @TypeConverter
  fun stringToEventType(type: String): NotificationEventType =
    NotificationEventType.valueOf(type)
}
