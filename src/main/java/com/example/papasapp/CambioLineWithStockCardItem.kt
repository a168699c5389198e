/*
 * Composes one lazy-list row per given cambio line. It shows the stock available in the truck and
 * an error from givenError, both based on the inventory. Typing goes through QuantityChangeHandler
 * and removal through GivenRemoveHandler. Both handlers are remembered per line and rebuilt only
 * when the line changes.
 */
package com.example.papasapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CambioLineWithStockCardItem(
    private val items: List<Any?>,
    private val inventory: List<InventoryItem>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {

            // Every item in this list must be a CambioLine, or the cast throws.
            val line = items[index] as CambioLine

            // The warning shows the stock that stockOf finds for this line's product in the
            // current inventory.
            val stockWarning =
                "Disponible en el camión: ${stockOf(inventory, line.productId)}"

            // Unlike the plain card, this error depends on both the inventory and the line, not
            // just on a null quantity.
            val error =
                givenError(inventory, line)

            val enabled =
                !CambioDraft.isSaving

            // Neither remembered handler captures the inventory, so only a change to the line
            // invalidates them.
            // Typing through this handler marks the line as no longer auto-filled.
            val onQuantityChangeHandler = remember(line) { QuantityChangeHandler(line) }

            // Removing through this handler can add the product to the dismissed auto-fill
            // set when a returned line shares it.
            val onRemoveHandler = remember(line) { GivenRemoveHandler(line) }

            CambioLineCard(
                line = line,
                subtitle = stockWarning,
                error = error,
                enabled = enabled,
                onQuantityChange = onQuantityChangeHandler,
                onRemove = onRemoveHandler
            )

    }
}
