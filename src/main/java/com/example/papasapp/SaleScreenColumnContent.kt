/*
 * Renders the post-sale confirmation: a title chosen by the client's tax flag, a fixed-height
 * scrollable preview of the receipt text under an optional company header, and a print button. The
 * caller owns all three pieces of receipt state. This composable only reads invoiceHeading and
 * invoiceText, and after a successful print it clears showInvoicePreview before calling onBack.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.SaleScreenColumnContent(
    client: ClientItem,
    context: Context,
    onBack: () -> Unit,
    invoiceHeading: MutableState<ReceiptHeading?>,
    invoiceText: MutableState<String>,
    showInvoicePreview: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A client whose is_tax equals 1 gets the invoice title; any other value, including 0,
        // shows the receipt title.
        Text(
            if (client.is_tax == 1) "✅ Factura Generada" else "✅ Recibo Generado",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The height is fixed at 200dp so a long receipt scrolls inside this box instead of
        // pushing the print button off screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(12.dp)
                .height(200.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // When no heading has been set the header is skipped entirely, leaving only the plain
            // receipt text.
            invoiceHeading.value?.let { heading -> CompanyReceiptHeader(heading) }
            // Monospace gives every character the same width, so space-padded columns in the text
            // stay aligned.
            Text(
                text = invoiceText.value,
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        Button(
            onClick = {
                val ok = SunmiPrinterHelper.printReceipt(
                    invoiceText.value,
                    context,
                    invoiceHeading.value
                )
                if (ok) {
                    // The preview is hidden and navigation happens only when printing reports
                    // success; on failure the screen stays up with the button still available.
                    showInvoicePreview.value = false
                    onBack()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF03A9F4)
            )
        ) {
            SaleScreenButtonText(client)
        }
    }
}
