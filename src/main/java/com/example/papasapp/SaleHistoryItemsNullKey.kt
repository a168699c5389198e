/*
 * A function that returns null for any argument, which it ignores.
 */
package com.example.papasapp

private object SaleHistoryItemsNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
