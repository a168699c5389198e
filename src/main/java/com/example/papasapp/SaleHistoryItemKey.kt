/*
 * Turns a per-sale key function into an index-based one by looking up items[index].
 */
package com.example.papasapp

private class SaleHistoryItemKey(
    private val key: (PendingSale?) -> Any?,
    private val items: List<PendingSale?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
