/*
 * Key selector that returns null for every item, whatever it is.
 */
package com.example.papasapp

internal class SaleScreenItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
