/*
 * Adapts a per-item key function into an index-based one by applying it to items[index].
 */
package com.example.papasapp

class ItemsKeyLookup2(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {

        return key(items[index])



    }
}
