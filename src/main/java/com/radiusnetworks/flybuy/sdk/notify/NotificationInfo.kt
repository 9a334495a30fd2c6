package com.radiusnetworks.flybuy.sdk.notify

import android.os.Parcel
import android.os.Parcelable

import java.util.LinkedHashMap

/**
 * [NotificationInfo] is the data received when a notification is received by the user.
 *
 * @property title [String] - The title of the notification.
 * @property message [String] - The description of the notification.
 * @property data [Map] - The additional data for the notification payload or null.
 */
@Deprecated(message = "This class has been deprecated in Notify.")
data class NotificationInfo constructor(
  val title: String,
  val message: String,
  val data: Map<String, String>? = null
) : Parcelable {

  /**
   * Field order here must match createFromParcel exactly: title, message, a null flag, then the
   * size and the key/value pairs.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(title)
    parcel.writeString(message)
    if (data == null) {
      // 0 marks a null map. An empty map writes 1 and then size 0, so it reads back as empty, not
      // null.
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      parcel.writeInt(data.size)
      for ((key, value) in data) {
        parcel.writeString(key)
        parcel.writeString(value)
      }
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<NotificationInfo> {
      override fun createFromParcel(parcel: Parcel): NotificationInfo {
        // A null title or message in the parcel throws here through !!.
        return NotificationInfo(
          parcel.readString()!!,
          parcel.readString()!!,
          // A zero flag means the data map was written as null
          if (parcel.readInt() == 0) {
            null
          } else {
            val sizeOfData = parcel.readInt()
            // LinkedHashMap keeps the pairs in the order they were written.
            LinkedHashMap<String, String>(sizeOfData).apply {
              for (i in 0 until sizeOfData) {
                this[parcel.readString()!!] = parcel.readString()!!
              }
            }
          }
        )
      }

      override fun newArray(size: Int): Array<NotificationInfo?> {
        return arrayOfNulls(size)
      }
    }
  }
}
