/*
 * Holds one cart line; quantity is the only field that can change.
 */
package com.example.papasapp

data class CartItem(
    val assignment_id: Int,
    val product_id: Int,
    val name: String,
    val price: Double,
    var quantity: Int
)
