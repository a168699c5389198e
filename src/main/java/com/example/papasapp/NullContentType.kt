/*
 * Maps any item to null and is used as a lazy list item content type.
 */
package com.example.papasapp

class NullContentType : Function1<Any?, Any?> {

    override fun invoke(item: Any?): Any? {

        return null



    }
}
