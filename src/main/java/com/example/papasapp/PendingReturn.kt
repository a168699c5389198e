/*
 * Room row in pending_returns for a locally recorded product return; the id is auto-assigned when
 * left at 0.
 */
package com.example.papasapp

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_returns")
data class PendingReturn(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val product_id: Int,
    val product_name: String,
    val quantity: Int,
    val price: Double,
    val created_at: String // Cuándo se hizo la devolución
)
