/*
 * Room DAO contract for the events table; EventDaoImpl implements each suspend method.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event

@Dao
interface EventDao {
  /**
   * Room's default ABORT strategy applies, so a constraint conflict throws instead of replacing a
   * row.
   */
  @Insert
  suspend fun insert(event: Event)

  @Query("SELECT * FROM events")
  suspend fun getAll(): List<Event>

  @Query("DELETE FROM events WHERE guid = :guid")
  suspend fun deleteByGuid(guid: String)
}
