/*
 * Holds one till sale record; only paid_at may be null.
 */
package com.example.papasapp

data class TillSale(
    val id: Int,
    val created_at: String,
    val total: Double,
    val client_name: String,
    val payment_type: String,
    val paid_at: String?
)
