/*
 * Shows the receipt after a till close and lets the user finish the flow. The receipt text comes
 * from shared state and appears in a scrollable monospace box. Continue hides the preview, clears
 * local till data on an IO coroutine, and then calls onCloseSuccess on the main thread.
 */
package com.example.papasapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Rama de comprobante final.
internal class CloseTillReceiptContent(
    private val db: AppDatabase,
    private val onCloseSuccess: () -> Unit,
    private val receiptText: MutableState<String>,
    private val showReceiptPreview: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The ColumnScope parameter is not read. The content lays itself out in its own padded
        // Column.
        Column(Modifier.padding(24.dp)) {
            Text("✅ Comprobante de Cierre", color = MaterialTheme.colorScheme.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(16.dp))
            // Height is capped at 260 dp and scrolling is applied before the inner padding, so
            // long receipts scroll inside the shaded box. Monospace keeps aligned columns in the
            // receipt text lined up.
            Text(
                receiptText.value,
                modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp).background(MaterialTheme.colorScheme.surfaceVariant).verticalScroll(rememberScrollState()).padding(12.dp),
                fontSize = 14.sp, fontFamily = FontFamily.Monospace
            )
            Spacer(Modifier.height(24.dp))
            // onCloseSuccess is called only after clearLocalTillData returns. It is moved to the
            // main dispatcher because it runs caller code from an IO coroutine. The preview is
            // hidden synchronously on the click, before the clearing starts.
            Button(onClick = { showReceiptPreview.value = false; CoroutineScope(Dispatchers.IO).launch { clearLocalTillData(db); withContext(Dispatchers.Main) { onCloseSuccess() } } }, modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("CONTINUAR", fontWeight = FontWeight.Bold) }
        }
    }
}
