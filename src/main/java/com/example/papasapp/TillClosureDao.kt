/*
 * Room access to till closures: it saves them, lists a driver's closures and fetches one pending
 * closure.
 */
package com.example.papasapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TillClosureDao {
    /**
     * REPLACE overwrites a row with the same id, and the returned Long is the new rowId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClosure(closure: TillClosure): Long

    /**
     * created_at is text, so rows are sorted by string order, not by parsed date.
     */
    @Query("SELECT * FROM till_closures WHERE driver_id = :driverId ORDER BY created_at DESC")
    fun getClosuresByDriver(driverId: Int): Flow<List<TillClosure>>

    /**
     * Returns null when nothing is pending, and with no ORDER BY any one of several pending rows
     * may come back.
     */
    @Query("SELECT * FROM till_closures WHERE status = 'PENDING' LIMIT 1")
    suspend fun getPendingClosure(): TillClosure?

    @Query("DELETE FROM till_closures")
    suspend fun clearAllClosures()
}
