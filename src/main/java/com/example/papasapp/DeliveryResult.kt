/*
 * The three results of completeDelivery. Error covers both a missing response and any non-success
 * reply, and carries the server's message or a fixed text.
 */
package com.example.papasapp

sealed class DeliveryResult {
    /** [receiptSaleId]: the local id of the saved sale when a delivery was
     *  settled; null for not-delivered. */
    data class Done(val message: String, val receiptSaleId: Int?) : DeliveryResult()
    data class Error(val message: String) : DeliveryResult()
    /** HTTP 409 from complete_delivery.php: the order was cancelled or
     *  changed by the distributor; nothing was saved locally. */
    data class Changed(val message: String) : DeliveryResult()
}
