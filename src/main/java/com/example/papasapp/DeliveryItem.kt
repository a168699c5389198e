/*
 * One ordered product inside a delivery, read from the order's item_list.
 */
package com.example.papasapp

data class DeliveryItem(
    val productId: Int,
    val name: String,
    val sku: String,
    val quantity: Int,
    val price: Double
)
