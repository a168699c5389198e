/*
 * Maps a list index to the caller-supplied key of that TillSale.
 */
package com.example.papasapp

internal class CloseTillScreenSaleKey(private val key: (Any) -> Any, private val items: List<TillSale>) :
        (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
