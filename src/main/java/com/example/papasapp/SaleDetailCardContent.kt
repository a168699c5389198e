/*
 * Wraps the sale detail body in a full-width card that uses the theme's medium shape, and passes
 * every argument through unchanged. The state holders are shared, not copied, so whatever
 * SaleDetailContent writes to them is seen by the caller that owns them.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun SaleDetailCardContent(
    sale: PendingSale,
    receiptText: String,
    context: Context,
    onDismiss: () -> Unit,
    errorMessage: MutableState<String>,
    isMarkingPaid: MutableState<Boolean>,
    showConfirmPaid: MutableState<Boolean>,
    items: MutableState<List<PendingSaleItem>?>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium
    ) {
        // All layout and behaviour of the card's contents live in SaleDetailContent.
        SaleDetailContent(
            sale = sale,
            receiptText = receiptText,
            context = context,
            onDismiss = onDismiss,
            errorMessage = errorMessage,
            isMarkingPaid = isMarkingPaid,
            showConfirmPaid = showConfirmPaid,
            items = items
        )
    }
}
