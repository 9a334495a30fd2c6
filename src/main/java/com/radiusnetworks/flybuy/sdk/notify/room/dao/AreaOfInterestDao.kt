/*
 * Gives Room access to the interest table: bulk insert and update, an insert-or-update upsert,
 * clearing, and lookup by id.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.radiusnetworks.flybuy.sdk.notify.room.domain.AreaOfInterest

@Dao
interface AreaOfInterestDao {
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun insertAll(vararg interests: AreaOfInterest): List<Long>

  @Update
  suspend fun updateAll(vararg interests: AreaOfInterest)

  /**
   * Inserting with IGNORE returns -1 for each row whose key already exists, and only those rows
   * are then updated, all in one transaction. For example, three interests where only the second
   * exists give [7, -1, 8] and one update. An empty call inserts nothing and returns early.
   */
  @Transaction
  suspend fun upsert(vararg interests: AreaOfInterest) {
    val insertResult = insertAll(*interests)

    val updateList = mutableListOf<AreaOfInterest>()

    insertResult.forEachIndexed { index, result ->
      if (result == -1L) updateList.add(interests[index])
    }

    if (updateList.isEmpty()) return

    updateAll(*updateList.toTypedArray())
  }

  @Query("DELETE FROM interest")
  suspend fun deleteAll()

  @Query("SELECT * FROM interest WHERE id LIKE :id")
  suspend fun findById(id: Int): AreaOfInterest?
}
