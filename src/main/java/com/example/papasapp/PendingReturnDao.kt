/*
 * Room access to pending_returns: it lists returns newest id first as a Flow, inserts one or many,
 * and empties the table.
 */
package com.example.papasapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingReturnDao {
    @Query("SELECT * FROM pending_returns ORDER BY id DESC")
    fun getAllReturns(): Flow<List<PendingReturn>>

    /**
     * REPLACE overwrites any row with the same id, and the returned Long is the inserted rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReturn(pendingReturn: PendingReturn): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllReturns(returns: List<PendingReturn>)

    @Query("DELETE FROM pending_returns")
    suspend fun clearPendingReturns()
}
