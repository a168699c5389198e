/*
 * Turns a per-item content-type function into an index-based lookup over the inventory items list.
 */
package com.example.papasapp

internal class InventoryItemsContentTypeLambda(
    private val contentType: (InventoryItem) -> Any?,
    private val items: List<InventoryItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
