/*
 * Maps an index to the caller's content type for that TillSale, which may be null.
 */
package com.example.papasapp

internal class CloseTillScreenSaleContentType(
        private val contentType: (Any) -> Any?,
        private val items: List<TillSale>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
