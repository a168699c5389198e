/*
 * Renders the body of a delivery confirmation: a title, a height-capped scrolling box with the
 * company heading above the receipt text, a print button and an OK button. It keeps no state of
 * its own. The receipt pair it gets is a MutableState shared with its caller, and only OK writes
 * to it. Printing can be repeated freely, while OK ends the flow.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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

class DeliveryReceiptCardContent(
    private val text: String,
    private val context: Context,
    private val heading: ReceiptHeading,
    private val onFinished: (Boolean) -> Unit,
    private val receipt: MutableState<Pair<String, ReceiptHeading>?>,
) {

    /**
     * Takes the caller's ColumnScope so that the Card can call it with its own `this`. All layout
     * happens in the padded Column drawn here.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
        Text(
            "✅ Entrega registrada",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(16.dp))
        // Modifier order matters here. The background comes before verticalScroll, so it fills the
        // fixed box of at most 260dp. Padding comes after it, so it sits inside the scrolled
        // content. A long receipt scrolls inside this box instead of pushing the buttons off
        // screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 260.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The heading sits inside the scrolled column, so it scrolls away together with the
            // receipt text.
            CompanyReceiptHeader(heading = heading)
            Text(text = text, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        }
        Spacer(Modifier.height(16.dp))
        // Sends printReceipt the same text and heading shown above, so the printout matches the
        // screen. Every press prints again, because nothing disables the button after the first
        // print.
        androidx.compose.material3.Button(
            onClick = { SunmiPrinterHelper.printReceipt(text, context, heading) }, modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF03A9F4))
        ) { Text("Imprimir", color = Color.White) }
        Spacer(Modifier.height(8.dp))
        // Clears the shared receipt pair first and then reports true to onFinished, so the receipt
        // is already gone when the callback runs.
        OutlinedButton(
            onClick = {
                receipt.value = null
                onFinished(true)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("OK") }
        }
    }
}
