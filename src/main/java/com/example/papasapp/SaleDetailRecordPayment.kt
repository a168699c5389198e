/*
 * Marks a sale as paid, then reports the outcome. On success it shows a long toast and calls
 * onPaymentRecorded. On failure it stores the message in errorMessage.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recordSalePayment(
    context: Context,
    sale: PendingSale,
    onPaymentRecorded: () -> Unit,
    isMarkingPaid: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    val result = markSalePaid(context, sale.id)
    // Switching to Dispatchers.Main runs the toast and the state writes on the UI thread,
    // whichever dispatcher the caller used.
    withContext(Dispatchers.Main) {
        // Cleared on both outcomes, so the in-progress flag never stays set.
        isMarkingPaid.value = false
        if (result.success) {
            android.widget.Toast.makeText(context, result.message, android.widget.Toast.LENGTH_LONG).show()
            onPaymentRecorded()
        } else {
            errorMessage.value = result.message
        }
    }
}
