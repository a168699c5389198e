/*
 * Runs the pending-invoice upload, then on the main dispatcher posts its result text, clears the
 * uploading flag and navigates back if the session is no longer logged in.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun InventoryUploadAction(
    context: Context,
    onBack: () -> Unit,
    uploadMessage: MutableState<String>,
    isUploading: MutableState<Boolean>
) {
    val result = uploadPendingInvoices(context)
    withContext(Dispatchers.Main) {
        uploadMessage.value = result
        isUploading.value = false
        if (!SessionManager.isLoggedIn(context)) onBack()
    }
}
