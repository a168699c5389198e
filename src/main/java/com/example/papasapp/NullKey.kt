/*
 * Maps any item to null and is used as a lazy list item key.
 */
package com.example.papasapp

class NullKey : Function1<Any?, Any?> {

    override fun invoke(item: Any?): Any? {

        return null



    }
}
