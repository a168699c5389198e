package com.example.papasapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Row content for the inventory list.
internal fun InventoryItemContent(
    items: List<InventoryItem>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val item = items[index]
    InventoryItemCard(item)
}
