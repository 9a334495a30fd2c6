/*
 * Gives Room access to the campaign table: bulk insert and update, an insert-or-update merge,
 * reading all rows, clearing, and lookup by id.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign

@Dao
interface CampaignDao {
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun insertAll(vararg campaigns: Campaign): List<Long>

  @Update
  suspend fun updateAll(vararg campaigns: Campaign)

  /**
   * Rows not passed in are kept, not removed. Each argument is inserted, or updated by primary key
   * when the insert is ignored with -1 because its key exists, all in one transaction.
   */
  @Transaction
  suspend fun replaceAll(vararg campaigns: Campaign) {
    val insertResult = insertAll(*campaigns)

    val updateList = mutableListOf<Campaign>()

    insertResult.forEachIndexed { index, result ->
      if (result == -1L) updateList.add(campaigns[index])
    }

    // When no insert conflicted there is nothing to update, so updateAll is skipped.
    if (updateList.isEmpty()) return

    updateAll(*updateList.toTypedArray())
  }

  @Query("SELECT * FROM campaign")
  suspend fun getAll(): List<Campaign>

  @Query("DELETE FROM campaign")
  suspend fun deleteAll()

  @Query("SELECT * FROM campaign WHERE id LIKE :id")
  suspend fun findById(id: Int): Campaign?

  @Query("DELETE FROM campaign")
  suspend fun clearAll()
}
