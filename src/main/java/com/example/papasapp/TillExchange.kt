/*
 * Plain value for one exchange, holding its client and the returned and given text.
 */
package com.example.papasapp

data class TillExchange(
    val id: Int,
    val created_at: String,
    val client_name: String,
    val returned: String,
    val given: String
)
