/*
 * Room access to the master_catalog table: readers observe all products as a Flow, and writers
 * upsert rows or swap the whole catalog atomically through replaceAll.
 */
package com.example.papasapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MasterProductDao {

    @Query("SELECT * FROM master_catalog")
    fun getAllProducts(): Flow<List<MasterProduct>>

    // Upsert: inserta nuevos o actualiza existentes.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(products: List<MasterProduct>)

    // Vacía la tabla del catálogo.
    @Query("DELETE FROM master_catalog")
    suspend fun clearAll()

    // Reemplaza todo el catálogo en una sola transacción: primero limpia, luego inserta.
    @Transaction
    suspend fun replaceAll(products: List<MasterProduct>) {
        // Clearing first drops products missing from the new list; if insertAll fails, the
        // transaction rolls back the delete as well.
        clearAll()
        insertAll(products)
    }
}
