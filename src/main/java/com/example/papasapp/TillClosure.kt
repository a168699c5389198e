/*
 * Room row holding one driver's till closure totals.
 */
package com.example.papasapp

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows start as PENDING, the status getPendingClosure looks for, and an id of 0 lets Room
 * generate the key.
 */
@Entity(tableName = "till_closures")
data class TillClosure(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val driver_id: Int,
    val closure_date: String,
    val total_sales: Double,
    val total_returns: Double,
    val grand_total: Double,
    val status: String = "PENDING",
    val created_at: String
)
