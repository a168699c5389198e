/*
 * The business a non-driver user sells for, as the login reply gives it. receiptLines are the
 * header lines printed on its receipts, blank fields left out.
 */
package com.example.papasapp

data class Business(
    val name: String,
    val legalId: String,
    val phone: String,
    val address: String
) {
    fun receiptLines(): List<String> = listOf(
        name,
        if (legalId.isBlank()) "" else "Ced Jurídica $legalId",
        if (phone.isBlank()) "" else "Teléfono $phone",
        address
    ).filter { it.isNotBlank() }
}
