/*
 * Turns a per-client content-type function into an index-based lookup; an out-of-range index
 * throws from the list access.
 */
package com.example.papasapp

internal class ClientsItemsContentTypeLambda(
    private val contentType: (ClientItem) -> Any?,
    private val items: List<ClientItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
