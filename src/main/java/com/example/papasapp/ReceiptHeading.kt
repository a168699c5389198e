/*
 * Holds the header lines and logo flag passed to CompanyReceiptHeader.
 */
package com.example.papasapp

data class ReceiptHeading(
    val lines: List<String>,
    val showLogo: Boolean,
)
