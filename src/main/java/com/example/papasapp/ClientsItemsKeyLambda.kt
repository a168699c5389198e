/*
 * Turns a per-client key function into an index-based key lookup over the items list.
 */
package com.example.papasapp

internal class ClientsItemsKeyLambda(
    private val key: (ClientItem) -> Any,
    private val items: List<ClientItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
