/*
 * Holds counts of sales, returns and collections, plus their amounts, pending credit and a grand
 * total.
 */
package com.example.papasapp

data class TillTotals(
    val sales_count: Int,
    val returns_count: Int,
    val collections_count: Int,
    val total_sales: Double,
    val total_collections: Double,
    val credit_pending: Double,
    val total_returns: Double,
    val grand_total: Double
)
