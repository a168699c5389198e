/*
 * Reads and writes the clients table through Room: a name-sorted Flow of all rows, a lookup by id,
 * a coordinate fill that skips rows already holding both values, and a full replace.
 */
package com.example.papasapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ClientDao {

    @Query("SELECT * FROM clients ORDER BY name ASC")
    fun getAllClients(): Flow<List<ClientItem>>

    @Query("SELECT * FROM clients WHERE id = :clientId LIMIT 1")
    suspend fun getClientById(clientId: Int): ClientItem?

    @Query("UPDATE clients SET latitude = :lat, longitude = :lon WHERE id = :clientId AND (latitude IS NULL OR longitude IS NULL)")
    suspend fun setLocationIfMissing(clientId: Int, lat: Double, lon: Double)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(clients: List<ClientItem>)

    @Query("DELETE FROM clients")
    suspend fun clearAll()

    /**
     * Clear and insert share one transaction, so the table is never left empty if the insert
     * fails.
     */
    @Transaction
    suspend fun replaceAll(clients: List<ClientItem>) {
        clearAll()
        insertAll(clients)
    }
}
