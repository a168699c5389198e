/*
 * Room access to the product lines of till closures, either saving them singly or in bulk.
 */
package com.example.papasapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TillClosureItemDao {
    /**
     * REPLACE means an item whose id already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllItems(items: List<TillClosureItem>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItem(item: TillClosureItem): Long

    /**
     * The Flow re-emits whenever till_closure_items changes, even for other closures.
     */
    @Query("SELECT * FROM till_closure_items WHERE till_closure_id = :closureId")
    fun getItemsByClosureId(closureId: Int): Flow<List<TillClosureItem>>

    /**
     * Empties the whole table for every closure, not just one.
     */
    @Query("DELETE FROM till_closure_items")
    suspend fun clearAllItems()
}
