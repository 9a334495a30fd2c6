/*
 * Defines the Room database that holds sites, areas of interest, events, campaigns and trigger
 * events, and hands out one shared instance per process. getInstance builds it lazily.
 * openOrRecreate forces the first open so that a schema or file error shows up right away. If that
 * open fails, it deletes the database file and builds it again. The builder applies the two
 * migrations in sequence, so a version 1 file passes through 1→2 and then 2→3. Any other version
 * gap is handled by dropping and recreating the tables.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.notify.room.NotifyTypeConverters
import com.radiusnetworks.flybuy.sdk.notify.room.dao.AreaOfInterestDao
import com.radiusnetworks.flybuy.sdk.notify.room.dao.CampaignDao
import com.radiusnetworks.flybuy.sdk.notify.room.dao.EventDao
import com.radiusnetworks.flybuy.sdk.notify.room.dao.SiteDao
import com.radiusnetworks.flybuy.sdk.notify.room.dao.TriggerEventDao
import com.radiusnetworks.flybuy.sdk.notify.room.domain.AreaOfInterest
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site
import com.radiusnetworks.flybuy.sdk.notify.room.domain.TriggerEvent

/**
 * Version 3 must match the last migration's end version, or Room treats the schema as having no
 * migration path.
 */
@Database(entities = [Site::class, AreaOfInterest::class, Event::class, Campaign::class, TriggerEvent::class], version = 3)
@TypeConverters(NotifyTypeConverters::class)
abstract class NotifyDatabase : RoomDatabase() {
    abstract fun siteDao(): SiteDao
    abstract fun areaOfInterestDao(): AreaOfInterestDao
    abstract fun eventDao(): EventDao
    abstract fun campaignDao(): CampaignDao
    abstract fun triggerEventDao(): TriggerEventDao

    companion object {
        /**
         * Volatile so that a thread reading INSTANCE outside the lock sees a fully assigned
         * reference.
         */
        @Volatile
        private var INSTANCE: NotifyDatabase? = null

        /**
         * SQLite here cannot drop columns, so the old table is renamed and a new campaigns table
         * is created without beaconTriggeredAt. The shared columns are copied across, and
         * old_campaigns is dropped last because both copies read from it.
         */
        val MIGRATION_1_2 = object : Migration(1,2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // create new table, and migrate data
                database.execSQL("ALTER TABLE `campaigns` RENAME TO `old_campaigns`")
                database.execSQL("CREATE TABLE IF NOT EXISTS `campaigns` (`id` INTEGER NOT NULL, `interestAreaId` INTEGER, `targetingType` TEXT NOT NULL, `startDay` TEXT NOT NULL, `endDay` TEXT NOT NULL, `repeatability` TEXT NOT NULL, `geofenceRadiusMeters` INTEGER, `content` TEXT NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("INSERT INTO `campaigns` (`id`, `interestAreaId`, `targetingType`, `startDay`, `endDay`, `repeatability`, `geofenceRadiusMeters`, `content`) SELECT `id`, `interestAreaId`, `targetingType`, `startDay`, `endDay`, `repeatability`, `geofenceRadiusMeters`, `content` FROM `old_campaigns`")

                // migrate trigger events
                database.execSQL("CREATE TABLE IF NOT EXISTS `trigger_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `campaignId` INTEGER NOT NULL, `lastTriggeredAt` TEXT NOT NULL)")
                // Each campaign's id becomes campaignId. Rows with a null beaconTriggeredAt are
                // skipped, so a campaign that never triggered gets no trigger row.
                database.execSQL("INSERT INTO `trigger_events` (`campaignId`, `lastTriggeredAt`) SELECT `id`, `beaconTriggeredAt` FROM `old_campaigns` WHERE `beaconTriggeredAt` IS NOT NULL")

                // done with it, drop it
                database.execSQL("DROP TABLE old_campaigns")
            }
        }

        /**
         * DEFAULT 0 fills existing rows, so every campaign that was already stored starts with
         * false for both flags.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `campaigns` ADD COLUMN `deferOnPickup` INTEGER NOT NULL DEFAULT 0");
                database.execSQL("ALTER TABLE `campaigns` ADD COLUMN `isDeferred` INTEGER NOT NULL DEFAULT 0");
            }
        }

        /**
         * Double-checked locking: the first null check avoids the lock once the instance exists.
         * The second check, inside the lock, stops two threads from both building a database.
         */
        fun getInstance(context: Context) : NotifyDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: openOrRecreate(context).also { INSTANCE = it }
            }
        }

        /**
         * Both migrations are registered on one builder, so Room can chain them.
         * fallbackToDestructiveMigration drops all data for any version pair that no registered
         * migration covers.
         */
        private fun buildDatabase(context: Context): NotifyDatabase {
            return Room
                .databaseBuilder(context.applicationContext, NotifyDatabase::class.java, "notify_db")
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .fallbackToDestructiveMigration()
                .build()
        }

        /**
         * Room opens its file lazily, so reading writableDatabase forces the open, along with any
         * migration, here. On failure the helper is closed before the file is deleted. If the
         * deletion returns false, the instance whose open failed is returned unchanged.
         */
        private fun openOrRecreate(context: Context): NotifyDatabase {
            // Kept local until opened, so no other thread sees an instance that may be closed and
            // replaced here.
            var instance = buildDatabase(context)
            try{
                instance.openHelper.writableDatabase
            } catch (e: Exception) {
                this.loge(true, e, "Database there was an error during DB opening => trying to destroy and recreate")
                instance.openHelper.close()
                if(SQLiteDatabase.deleteDatabase(context.getDatabasePath("notify_db"))){
                    instance = buildDatabase(context)
                    instance.openHelper.writableDatabase
                }
            }
            return instance
        }
    }
}
