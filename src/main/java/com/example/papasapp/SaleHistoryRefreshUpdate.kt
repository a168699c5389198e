/*
 * Applies a finished sync to the refresh state: the refreshing flag goes false, then the error
 * text is cleared on success or set to a fallback message.
 */
package com.example.papasapp

import androidx.compose.runtime.MutableState

internal class SaleHistoryRefreshUpdate(
    private val result: SyncResult,
    private val isRefreshing: MutableState<Boolean>,
    private val refreshError: MutableState<String?>,
) {
    operator fun invoke() {
        isRefreshing.value = false
        refreshError.value = if (result.success) {
            ""
        } else {
            "No se pudieron actualizar los créditos. Se muestra el último estado guardado."
        }
    }
}
