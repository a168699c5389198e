/*
 * When invoked with no arguments, writes this sale's id into the shared selectedSaleId state.
 */
package com.example.papasapp

import androidx.compose.runtime.MutableState

private class SaleSelectAction(
    private val sale: PendingSale,
    private val selectedSaleId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        selectedSaleId.value = sale.id
    }
}
