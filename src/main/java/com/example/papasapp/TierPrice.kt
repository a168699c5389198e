/*
 * Price amount for one product at one price tier.
 */
package com.example.papasapp

import androidx.room.Entity

@Entity(tableName = "tier_prices", primaryKeys = ["tier_id", "product_id"])
data class TierPrice(
    val tier_id: Int,
    val product_id: Int,
    val amount: Double
)
