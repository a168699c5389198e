/*
 * Composes one lazy-list row per cambio line. It casts the item at the given index to CambioLine
 * and renders CambioLineCard with a required-quantity error and no stock warning. The change
 * handlers are remembered in separate replace groups. The quantity handler is rebuilt when the
 * line or the inventory instance changes, and the remove handler only when the line changes. The
 * whole row is skipped when scope and index are unchanged and the composer allows skipping.
 */
package com.example.papasapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CambioLineCardItem(
    private val items: List<Any?>,
    private val inventory: List<InventoryItem>
) : Function4<@kotlin.jvm.JvmSuppressWildcards LazyItemScope, Int, @kotlin.jvm.JvmSuppressWildcards Composer, Int, Unit> {

    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        dirty: Int
    ) {

        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")

        var dirty = dirty

        // Bits 1–2 of dirty hold the change state of scope. When neither bit is set, the composer
        // is asked, which adds 0b0100 if scope changed or 0b0010 if it is the same.
        if (dirty and 0b0110 == 0)
            dirty =
                dirty or
                        if (composer.changed(scope)) 0b0100 else 0b0010

        // Bits 4–5 track index in the same way. For example, a dirty of 0 with an unchanged index
        // becomes 0b00010000.
        if (dirty and 0b00110000 == 0)
            dirty =
                dirty or
                        if (composer.changed(index)) 0b00100000 else 0b00010000

        // Skip when scope and index are unchanged and the composer allows skipping
        if (
            dirty and 0b1001_0011 != 0b1001_0010 ||
            !composer.skipping
        ) {

            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }

            // The cast assumes every item in this list is a CambioLine; any other type throws
            // ClassCastException.
            val line = items[index] as CambioLine

            composer.startReplaceGroup(-1476323079)

            // Only a null quantity produces this error text; any non-null quantity leaves error
            // null.
            val error =
                if (line.quantity == null)
                    "Ingrese una cantidad mayor a 0."
                else null

            val enabled = !CambioDraft.isSaving

            composer.startReplaceGroup(-878899053)

            // The quantity handler captures both the line and the inventory, so a change to either
            // invalidates the cached handler. changedInstance compares the inventory by identity,
            // not by equality.
            val invalid =
                composer.changed(line) or composer.changedInstance(inventory)

            val rememberedValue =
                composer.rememberedValue()

            // Composer.Empty means nothing has been remembered in this slot yet, as on the first
            // composition.
            val recompute =
                invalid || rememberedValue == Composer.Empty

            val quantityHandler =

                if (recompute) {

                    val rememberedValue = QuantityInputHandler(line, inventory)

                    composer.updateRememberedValue(rememberedValue)

                    rememberedValue

                } else rememberedValue
            composer.endReplaceGroup()

            val onQuantityChange = quantityHandler as Function1<String, Unit>



            composer.startReplaceGroup(-878893789)

            val lineChanged =
                composer.changed(line)

            // The remove handler captures only the line, so an inventory change keeps the cached
            // instance.
            val rememberedRemove =
                composer.rememberedValue()

            val recomputeRemove =
                lineChanged || rememberedRemove == Composer.Empty

            val removeHandler =

                if (recomputeRemove) {

                    val rememberedValue = LineRemoveHandler(line)

                    composer.updateRememberedValue(rememberedValue)

                    rememberedValue

                } else rememberedRemove
            composer.endReplaceGroup()
            val onRemove = removeHandler as () -> Unit
            // A null stockWarning means no stock text is shown for these lines.
            CambioLineCard(
                line = line,
                stockWarning = null,
                error = error,
                enabled = enabled,
                onQuantityChange = onQuantityChange,
                onRemove = onRemove,
                composer = composer,
                48
            )
            // Closes the outer group opened before the error was computed. Both inner groups must
            // already be closed so the slots line up across recompositions.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {

            // When skipped, the previously composed card is kept and none of the code above runs.
            composer.skipToGroupEnd()

        }

    }
}
