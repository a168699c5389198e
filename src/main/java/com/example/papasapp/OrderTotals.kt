/*
 * Holds one order's computed money figures, as built by calcOrderTotals.
 *
 * Computes order totals from cart lines and a tax percentage, rounding each stage to cents, and
 * formats the tax label without trailing zeros.
 */
package com.example.papasapp

data class OrderTotals(
    val subtotal: Double,
    val taxRate: Double,   // % de IVA usado
    val taxAmount: Double,
    val total: Double
)

/**
 * Recalcula los totales de una orden usando el % de IVA indicado.
 */
fun calcOrderTotals(cart: List<CartItem>, taxRatePercent: Double): OrderTotals {
    val subtotal = round2(cart.sumOf { it.price * it.quantity })
    // Tax comes from the already-rounded subtotal, e.g. 10.05 at 16% gives 1.608, rounded to 1.61,
    // for a total of 11.66.
    val taxAmount = round2(subtotal * taxRatePercent / 100.0)
    val total = round2(subtotal + taxAmount)
    return OrderTotals(subtotal, taxRatePercent, taxAmount, total)
}

// Redondea a 2 decimales (HALF_UP).
private fun round2(value: Double): Double =
    java.math.BigDecimal.valueOf(value)
        .setScale(2, java.math.RoundingMode.HALF_UP)
        .toDouble()

/** Etiqueta sin decimales espurios: 16 -> "IVA (16%)", 8.5 -> "IVA (8.5%)". */
fun ivaLabel(taxRatePercent: Double): String {
    val rate = java.math.BigDecimal.valueOf(taxRatePercent).stripTrailingZeros().toPlainString()
    return "IVA ($rate%)"
}
