/*
 * Room access to the driver_inventory table. Reads come back as a live Flow of items still in
 * stock. Writes either swap the whole list or subtract sold amounts from one row.
 */
package com.example.papasapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface InventoryDao {

    /**
     * Clearing first means rows missing from the new list are removed. insertAll alone would leave
     * them in place. Both run in one transaction, so observers never see the cleared table and a
     * failed insert rolls back the clear.
     */
    @Transaction
    suspend fun replaceAll(inventory: List<InventoryItem>) {
        clearAll()
        insertAll(inventory)
    }
    /**
     * Rows at zero or below stay in the table but are hidden, so a subtractQuantity that reaches 0
     * removes the item from this list.
     */
    @Query("SELECT * FROM driver_inventory WHERE quantity > 0")
    fun getAllInventory(): Flow<List<InventoryItem>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(inventory: List<InventoryItem>)

    @Query("DELETE FROM driver_inventory")
    suspend fun clearAll()

    // Resta la cantidad vendida sin borrar el registro del producto
    @Query("UPDATE driver_inventory SET quantity = quantity - :amount WHERE assignment_id = :assignmentId")
    suspend fun subtractQuantity(assignmentId: Int, amount: Int)
}
