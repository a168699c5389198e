/*
 * Room row for one product and its quantity within a till closure.
 */
package com.example.papasapp

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * till_closure_id holds the parent TillClosure id, and product_name is stored next to product_id.
 */
@Entity(tableName = "till_closure_items")
data class TillClosureItem(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val till_closure_id: Int,
    val product_id: Int,
    val product_name: String,
    val quantity: Int
)
