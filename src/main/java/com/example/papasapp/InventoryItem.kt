/*
 * Room entity for one driver_inventory row, keyed by assignment_id, so the same product_id can
 * appear in several rows.
 */
package com.example.papasapp

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "driver_inventory")
data class InventoryItem(
    @PrimaryKey val assignment_id: Int,
    val product_id: Int,
    val quantity: Int,
    val updated_at: String,
    val name: String,
    val sku: String,
    val price: Double,
    val image: String
)
