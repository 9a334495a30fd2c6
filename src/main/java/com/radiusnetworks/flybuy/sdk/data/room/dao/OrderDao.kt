/*
 * Writes to the orders table: insertAll replaces rows with matching ids, and deleteAll empties the
 * table.
 */
package com.radiusnetworks.flybuy.sdk.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order

@Dao
interface OrderDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg orders: Order)

    @Query("DELETE FROM orders")
    fun deleteAll()
}
