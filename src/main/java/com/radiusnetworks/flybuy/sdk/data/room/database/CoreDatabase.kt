package com.radiusnetworks.flybuy.sdk.data.room.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.radiusnetworks.flybuy.sdk.data.room.RoomConverters
import com.radiusnetworks.flybuy.sdk.data.room.dao.BeaconRegionDao
import com.radiusnetworks.flybuy.sdk.data.room.dao.OrderDao
import com.radiusnetworks.flybuy.sdk.data.room.domain.BeaconRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder

/**
 * The core database: the customer's orders and their beacon regions. CoreDatabase_Impl is written
 * by hand (no annotation processing); Room finds it by name.
 */
@Database(entities = [Order::class, BeaconRegion::class], version = 1)
@TypeConverters(RoomConverters::class)
abstract class CoreDatabase : RoomDatabase() {
    abstract fun orderDao(): OrderDao
    abstract fun beaconRegionDao(): BeaconRegionDao

    /** Replaces all stored orders and beacon regions with [orders] and [beaconRegions], in one transaction. */
    fun replaceOrders(orders: List<Order>, beaconRegions: List<BeaconRegion>) = runInTransaction {
        beaconRegionDao().deleteAll()
        orderDao().deleteAll()
        orderDao().insertAll(*orders.toTypedArray())
        beaconRegionDao().insertAll(*beaconRegions.toTypedArray())
    }

    companion object : SingletonHolder<CoreDatabase, Context>({ context ->
        Room.databaseBuilder(context.applicationContext, CoreDatabase::class.java, "flybuy_core_db")
            .fallbackToDestructiveMigration()
            .build()
    })
}
