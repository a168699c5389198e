/*
 * Quantity text-change callback: stores the raw text on the line, then calls preselectGiven with
 * that line and the inventory.
 */
package com.example.papasapp

internal class LineQuantityChangeHandler(
    private val line: CambioLine,
    private val inventory: List<InventoryItem>,
) : Function1<String, Unit> {
    override operator fun invoke(text: String) {
        line.quantityText = text
        preselectGiven(line = line, inventory = inventory)
    }
}
