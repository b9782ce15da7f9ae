/*
 * Declares the Room database over seven entity tables and hands out one shared instance for the
 * whole process, with data access through pgcDao.
 */
package com.melnovo.rs.localdb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        VesselEntity::class, ShipmentEntity::class, CustomerEntity::class, TrackingEventEntity::class,
        AgencyLocationEntity::class, AgentLocationAccessEntity::class, PendingSyncActionEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pgcDao(): PgcDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        // One database per process, opened from the application context.
        fun getDatabase(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null outside
            // it from each building a separate database.
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "pgc_database")
                .build().also { INSTANCE = it }
        }
    }
}
