/*
 * Holds one order's computed money figures, as built by calcOrderTotals.
 */
package com.example.papasapp

data class OrderTotals(
    val subtotal: Double,
    val taxRate: Double,   // % de IVA usado
    val taxAmount: Double,
    val total: Double
)
