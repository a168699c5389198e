/*
 * Turns a per-sale content-type function into an index-based one by looking up items[index].
 */
package com.example.papasapp

private class SaleHistoryItemContentType(
    private val contentType: (PendingSale?) -> Any?,
    private val items: List<PendingSale?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
