/*
 * Holds one delivery with its client details, tax figures, totals and line items.
 */
package com.example.papasapp

data class Delivery(
    val id: Int,
    val createdAt: String,
    val assignedAt: String,
    val clientId: Int,
    val clientName: String,
    val clientPhone: String,
    val clientAddress: String,
    val latitude: Double?,
    val longitude: Double?,
    val isTax: Int,
    val clientLegalId: String,
    val subtotal: Double,
    val taxRate: Double,
    val taxAmount: Double,
    val total: Double,
    val notes: String,
    val items: List<DeliveryItem>
) {
    /**
     * True only when both coordinates are present; a single coordinate counts as no location.
     */
    val hasLocation: Boolean
        get() = latitude != null && longitude != null

    /** Number of product lines in the order. */
    val itemsCount: Int
        get() = items.size
}
