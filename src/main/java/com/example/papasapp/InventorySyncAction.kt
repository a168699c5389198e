/*
 * Downloads inventory for the given driver, then on the main dispatcher shows the result, clears
 * the syncing flag and calls onBack once the session has ended.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun InventorySyncAction(
    context: Context,
    driverId: Int,
    onBack: () -> Unit,
    syncMessage: MutableState<String>,
    isSyncing: MutableState<Boolean>
) {
    val result = downloadInventory(context, driverId)
    withContext(Dispatchers.Main) {
        syncMessage.value = result
        isSyncing.value = false
        if (!SessionManager.isLoggedIn(context)) onBack()
    }
}
