/*
 * Defines a Room database with one table of stored request rows and hands out one shared instance
 * of it. Each call to getDatabase first deletes several other database files by name and ignores
 * any failure. It then builds the "nm_req" database once under a lock. When the schema version
 * changes, the data is dropped and recreated instead of migrated.
 */
package com.obsalio.core.storage

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [NMRoom.Request::class], version = 9, exportSchema = false)
abstract class NMRoom : RoomDatabase() {

    abstract fun obsalioRoomDao(): NMRoomUtil

    /**
     * Rows are unique on the pair (cn, ts); the DAO ignores an insert that repeats both values
     * instead of replacing the existing row.
     */
    @Entity(tableName = "R", indices = [Index(value = ["cn", "ts"], unique = true)])
    data class Request(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "i") var id: Long = 0L,
        @ColumnInfo(name = "d") var data: String,
        @ColumnInfo(name = "cn") var className: String,
        @ColumnInfo(name = "ts") var timestamp: Long
    )

    companion object {
        /**
         * Volatile so a thread that reads outside the lock sees an instance fully published by
         * another thread.
         */
        @Volatile
        private var INSTANCE: NMRoom? = null

        fun getDatabase(context: Context): NMRoom {
            try {
                context.deleteDatabase("netmeraenc")
                context.deleteDatabase("netmeraencvt")
                context.deleteDatabase("nm_conf_enc")
                context.deleteDatabase("nm_conf_encc")
                context.deleteDatabase("nm_conf")
            } catch (e: Exception) {
            }
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    NMRoom::class.java,
                    "nm_req"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
