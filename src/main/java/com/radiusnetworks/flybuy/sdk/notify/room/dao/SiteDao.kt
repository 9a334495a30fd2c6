/*
 * Gives Room access to the site table: bulk insert and update, an insert-or-update merge, reading
 * all rows, clearing, and lookup by id.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site

@Dao
interface SiteDao {
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun insertAll(vararg sites: Site): List<Long>

  @Update
  suspend fun updateAll(vararg sites: Site)

  /**
   * Existing sites not among the arguments stay in the table. A conflicting insert reports -1, and
   * that site is then updated by primary key inside the same transaction, so no reader sees a
   * half-applied batch.
   */
  @Transaction
  suspend fun replaceAll(vararg sites: Site) {
    val insertResult = insertAll(*sites)

    val updateList = mutableListOf<Site>()

    insertResult.forEachIndexed { index, result ->
      if (result == -1L) updateList.add(sites[index])
    }

    if (updateList.isEmpty()) return

    updateAll(*updateList.toTypedArray())
  }

  @Query("SELECT * FROM site")
  suspend fun getAll(): List<Site>

  @Query("DELETE FROM site")
  suspend fun deleteAll()

  @Query("SELECT * FROM site WHERE id LIKE :id")
  suspend fun findById(id: Int): Site?
}
