/*
 * Passes the receipt text and a heading built from the sale to onSuccess.
 */
package com.example.papasapp

internal fun notifyInvoiceSuccess(
    onSuccess: (String, ReceiptHeading) -> Unit,
    receipt: String,
    sale: PendingSale
) {
    onSuccess(receipt, receiptHeading(sale))
}
