/*
 * Declares the Room queries on table R: reading rows older than a given time in insertion order,
 * inserting rows, and deleting by row id or by timestamp plus class name.
 */
package com.obsalio.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class NMRoomUtil {

    @Query("SELECT * FROM r WHERE ts < (:ts) ORDER BY i ASC")
    abstract fun getAllRequests(ts: Long): List<NMRoom.Request>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertRequest(request: NMRoom.Request): Long

    @Query("DELETE FROM r WHERE i = :id OR (ts = :timestamp AND cn = :className)")
    abstract fun removeObject(id: Long, timestamp: Long, className: String)

}
