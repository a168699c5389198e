/*
 * Stores the line items of a PendingSale. Each row points to its sale through sale_id and is
 * removed when that sale is deleted.
 */
package com.example.papasapp

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The sale_id index serves getItemsForSale and the cascade lookup when a parent sale is deleted.
 */
@Entity(
    tableName = "pending_sale_items",
    foreignKeys = [ForeignKey(
        entity = PendingSale::class,
        parentColumns = ["id"],
        childColumns = ["sale_id"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("sale_id")]
)
data class PendingSaleItem(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val sale_id: Int,
    val product_id: Int,
    val quantity: Int,
    val price: Double,
    val name: String = ""
)
