/*
 * Draws one cart row as an elevated full-width card, passing the item at index, the shared
 * inventory and the cart state to CartItemRow.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SaleScreenItemContent(
    items: List<CartItem>,
    availableInventory: State<List<InventoryItem>>,
    cart: MutableState<List<CartItem>>,
    index: Int
) {
    // An index outside items throws here, before any card is drawn.
    val item = items[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        CartItemRow(item, availableInventory, cart)
    }
}
