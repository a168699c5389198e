package com.example.papasapp

// Datos del ARQUEO del turno vigente (caja abierta): ventas, cobranzas,
// devoluciones y cambios de producto, con sus totales.

data class OpenTillData(
    val period_start: String?,
    val sales: List<TillSale>,
    val collections: List<TillCollection>,
    val returns: List<TillReturn>,
    val exchanges: List<TillExchange>,
    val totals: TillTotals
)
