package com.example.papasapp

// Data class to hold a single return entry
data class TillReturn(
    val id: Int,
    val created_at: String,
    val order_id: Int?,
    val status: String,
    val client_name: String,
    val total_value: Double
)
