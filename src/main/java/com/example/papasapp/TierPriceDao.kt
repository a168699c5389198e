/*
 * Room access to per-tier product prices; reads come back as a Flow that re-emits when tier_prices
 * changes, while writes are suspend calls.
 */
package com.example.papasapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface TierPriceDao {

    @Query("SELECT * FROM tier_prices WHERE tier_id = :tierId")
    fun getPricesForTier(tierId: Int): Flow<List<TierPrice>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(prices: List<TierPrice>)

    @Query("DELETE FROM tier_prices")
    suspend fun clearAll()

    @Transaction
    suspend fun replaceAll(prices: List<TierPrice>) {
        // Inside one transaction, so a failed insert rolls back the clear instead of leaving the
        // table empty.
        clearAll()
        insertAll(prices)
    }
}
