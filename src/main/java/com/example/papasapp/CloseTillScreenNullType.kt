/*
 * A content-type function that returns null for every item it receives.
 */
package com.example.papasapp

internal object CloseTillScreenNullType : (Any) -> Nothing? {

    override fun invoke(item: Any): Nothing? = null
}
