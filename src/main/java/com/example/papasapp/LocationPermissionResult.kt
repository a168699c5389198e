/*
 * Adapts a Map result into a single-argument function. The instance keeps a context, a client, six
 * mutable states and a no-argument callback, and every invoke passes all of them with the result
 * to onSaleScreenResult.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.runtime.MutableState

// Recibe un Map como resultado y lo entrega, junto con el estado capturado de la pantalla de venta.
class LocationPermissionResult(
    private val context: Context,
    private val client: ClientItem,
    private val cart: MutableState<List<CartItem>>,
    private val paymentType: MutableState<String?>,
    private val isProcessing: MutableState<Boolean>,
    private val callback: () -> Unit,
    private val invoiceHeading: MutableState<ReceiptHeading?>,
    private val invoiceText: MutableState<String>,
    private val showInvoicePreview: MutableState<Boolean>
) : (Map<*, *>) -> Unit {
    override fun invoke(result: Map<*, *>) {
        // Arguments follow the constructor's order, with the result last and the callback between
        // the third and fourth states.
        onSaleScreenResult(
            context,
            client,
            cart,
            paymentType,
            isProcessing,
            callback,
            invoiceHeading,
            invoiceText,
            showInvoicePreview,
            result
        )
    }
}
