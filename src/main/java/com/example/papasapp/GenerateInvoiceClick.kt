/*
 * Acts as a parameterless function for any place that expects a () -> Unit. It holds a context, an
 * activity-result launcher, a client, six mutable states and a callback, and every invoke passes
 * all of them to onSaleScreenAction.
 */
package com.example.papasapp

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

// Acción sin parámetros que pasa el launcher y el estado capturado de la pantalla de venta.
class GenerateInvoiceClick(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val client: ClientItem,
    private val cart: MutableState<List<CartItem>>,
    private val paymentType: MutableState<String?>,
    private val isProcessing: MutableState<Boolean>,
    private val callback: () -> Unit,
    private val invoiceHeading: MutableState<ReceiptHeading?>,
    private val invoiceText: MutableState<String>,
    private val showInvoicePreview: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Order matches the constructor, with the launcher second and the callback after the third
        // state. Nothing is returned and nothing is kept between calls.
        onSaleScreenAction(
            context,
            launcher,
            client,
            cart,
            paymentType,
            isProcessing,
            callback,
            invoiceHeading,
            invoiceText,
            showInvoicePreview
        )
    }
}
