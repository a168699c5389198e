/*
 * Price amount for one product at one price tier.
 */
package com.example.papasapp

data class TierPrice(
    val tier_id: Int,
    val product_id: Int,
    val amount: Double
)
