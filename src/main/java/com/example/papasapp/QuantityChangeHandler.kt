/*
 * Stores the typed quantity text on a cambio line and clears its auto-filled mark.
 */
package com.example.papasapp

internal class QuantityChangeHandler(
    private val line: CambioLine
) : Function1<String, Unit> {

    override fun invoke(text: String) {

        line.quantityText = text

        // Edited by hand, so it is no longer auto-filled
        line.autoFilled = false



    }
}
