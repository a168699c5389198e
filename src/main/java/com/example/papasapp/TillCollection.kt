/*
 * Plain value for one paid collection, holding its client and total.
 */
package com.example.papasapp

data class TillCollection(
    val id: Int,
    val created_at: String,
    val paid_at: String,
    val total: Double,
    val client_name: String
)
