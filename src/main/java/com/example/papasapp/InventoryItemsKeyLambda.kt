/*
 * Turns a per-inventory-item key function into an index-based key lookup over items.
 */
package com.example.papasapp

internal class InventoryItemsKeyLambda(
    private val key: (InventoryItem) -> Any,
    private val items: List<InventoryItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
