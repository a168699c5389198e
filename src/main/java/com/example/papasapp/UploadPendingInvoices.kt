/*
 * Uploads pending invoices, then on the main thread shows the returned text, clears the uploading
 * flag, refreshes and calls onPaymentRecorded.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadInvoices(
    context: Context,
    onPaymentRecorded: () -> Unit,
    uploadMessage: MutableState<String?>,
    isUploading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    refreshError: MutableState<String?>
) {
    val result = uploadPendingInvoices(context)
    withContext(Dispatchers.Main) {
        // The result text is stored without checking it, so any outcome message is shown.
        uploadMessage.value = result
        isUploading.value = false
        refresh(isRefreshing, context, refreshError)
        onPaymentRecorded()
    }
}
