/*
 * Runs onError first, then shows a long toast with the exception's message.
 */
package com.example.papasapp

import android.content.Context
import android.widget.Toast

internal fun reportInvoiceError(onError: () -> Unit, context: Context, e: Exception) {
    onError()
    Toast.makeText(context, "Error al generar factura: ${e.message}", Toast.LENGTH_LONG).show()
}
