/*
 * A key or content-type function that returns null for any item.
 */
package com.example.papasapp

internal object InventoryItemsNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
