/*
 * Maps an index to the caller's content type for that TillExchange, which may be null.
 */
package com.example.papasapp

internal class CloseTillScreenExchangeContentType(
        private val contentType: (Any) -> Any?,
        private val items: List<TillExchange>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
