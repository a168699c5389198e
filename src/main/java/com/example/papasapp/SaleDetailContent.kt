/*
 * Draws the detail view of one pending sale: a status heading, a warning if it is unsynced, a
 * scrollable receipt preview, any error text and the action buttons. The caller owns the four
 * MutableState holders. This composable only reads them, except that the paid button sets
 * showConfirmPaid to true and leaves confirming and paying to whoever watches that flag. While
 * isMarkingPaid is true, the paid, print and close buttons are all disabled. The print button also
 * stays disabled until items is non-null.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the null check on items is used here; the items themselves are never read, and both preview
 * and printout show receiptText as given.
 */
@Composable
internal fun SaleDetailContent(
    sale: PendingSale,
    receiptText: String,
    context: Context,
    onDismiss: () -> Unit,
    errorMessage: MutableState<String>,
    isMarkingPaid: MutableState<Boolean>,
    showConfirmPaid: MutableState<Boolean>,
    items: MutableState<List<PendingSaleItem>?>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The colour switches on isUnpaidCredit, the same flag that decides whether the paid
        // button appears further down.
        Text(
            saleStatusLabel(sale),
            color = if (sale.isUnpaidCredit) UnpaidTextColor else MaterialTheme.colorScheme.primary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        if (!sale.synced) {
            Text(
                "Esta venta aún no se ha subido.",
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // heightIn caps the preview at 260 dp. verticalScroll comes before padding, so the 12 dp
        // padding scrolls with the content instead of framing it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 260.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
        ) {
            // The same receiptHeading(sale) goes to the printer below, so the preview and the
            // printout share one heading.
            CompanyReceiptHeader(receiptHeading(sale))
            Text(
                receiptText,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        // An empty string means there is no error, so neither the text nor its top padding is
        // shown.
        if (errorMessage.value.isNotEmpty()) {
            Text(
                errorMessage.value,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        if (sale.isUnpaidCredit) {
            // Clicking only raises showConfirmPaid; this button changes no sale data.
            Button(
                onClick = { showConfirmPaid.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !isMarkingPaid.value,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF16A34A)
                )
            ) {
                // The spinner replaces the label while the sale is being marked paid, and the
                // disabled state blocks a second tap during that time.
                if (isMarkingPaid.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color.White
                    )
                } else {
                    Text(
                        "Marcar como pagado",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
        // Prints the already formatted receiptText. It stays disabled while items is null, so it
        // cannot fire before the sale's items have loaded.
        Button(
            onClick = {
                SunmiPrinterHelper.printReceipt(
                    receiptText = receiptText,
                    context = context,
                    heading = receiptHeading(sale)
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = items.value != null && !isMarkingPaid.value,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF03A9F4)
            )
        ) {
            printButtonLabel()
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Disabled while isMarkingPaid is true, so onDismiss cannot run while a payment update is
        // in progress.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isMarkingPaid.value
        ) {
            closeButtonLabel()
        }
    }
}

@Composable
private fun printButtonLabel() {
    Text("Reimprimir", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun closeButtonLabel() {
    Text("Cerrar")
}
