/*
 * Maps a list index to the caller-supplied key of that TillExchange.
 */
package com.example.papasapp

internal class CloseTillScreenExchangeKey(private val key: (Any) -> Any, private val items: List<TillExchange>) :
        (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
