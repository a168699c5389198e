/*
 * Renders one row of a lazy sale history list: invoke picks the sale at the given index from items
 * and draws it as a card tied to the shared selectedSaleId state.
 */
package com.example.papasapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SaleHistoryItem(
    private val items: List<PendingSale>,
    private val selectedSaleId: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sale = items[index]
        // Selecting a card marks its sale as the one to show in detail
        val onClick: () -> Unit = remember(sale) { { selectedSaleId.value = sale.id } }
        SaleHistoryCard(sale = sale, onClick = onClick)
    }
}
