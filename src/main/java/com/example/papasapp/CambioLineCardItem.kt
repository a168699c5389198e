/*
 * Composes one lazy-list row per cambio line. It casts the item at the given index to CambioLine
 * and renders CambioLineCard with a required-quantity error and no stock warning. The change
 * handlers are remembered separately. The quantity handler is rebuilt when the line or the
 * inventory changes, and the remove handler only when the line changes.
 */
package com.example.papasapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CambioLineCardItem(
    private val items: List<Any?>,
    private val inventory: List<InventoryItem>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {

            // The cast assumes every item in this list is a CambioLine; any other type throws
            // ClassCastException.
            val line = items[index] as CambioLine

            // Only a null quantity produces this error text; any non-null quantity leaves error
            // null.
            val error =
                if (line.quantity == null)
                    "Ingrese una cantidad mayor a 0."
                else null

            val enabled = !CambioDraft.isSaving

            // The quantity handler captures both the line and the inventory, so a change to either
            // invalidates the cached handler.
            val onQuantityChange =
                remember(line, inventory) { LineQuantityChangeHandler(line, inventory) }

            // The remove handler captures only the line, so an inventory change keeps the cached
            // instance.
            val onRemove = remember(line) { LineReturnRemover(line) }
            // A null stockWarning means no stock text is shown for these lines.
            CambioLineCard(
                line = line,
                subtitle = null,
                error = error,
                enabled = enabled,
                onQuantityChange = onQuantityChange,
                onRemove = onRemove
            )

    }
}
