/*
 * Fills the row of an invoice button: a spinner while work is in progress, otherwise bold text
 * that depends on whether a payment type was chosen.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.GenerateInvoiceButtonContent(
    isProcessing: Boolean,
    paymentType: String?
) {
    // Processing takes precedence, so the spinner shows even when no payment type is set.
    if (isProcessing) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary
        )
    } else {
        Text(
            text = if (paymentType == null) "Seleccione el tipo de pago" else "Generar Factura",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
