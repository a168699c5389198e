/*
 * Composes one lazy-list row per given cambio line. It shows the stock available in the truck and
 * an error from givenError, both based on the inventory. Typing goes through QuantityChangeHandler
 * and removal through GivenRemoveHandler. Both handlers are remembered per line in their own
 * replace groups and rebuilt only when the line changes. When scope and index are unchanged and
 * skipping is allowed, the row is not recomposed.
 */
package com.example.papasapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CambioLineWithStockCardItem(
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

        // Bits 1–2 of dirty record whether scope changed: 0b0100 if changed, 0b0010 if the same.
        // The composer is only asked when the caller left both bits unset.
        if (dirty and 0b0110 == 0)
            dirty =
                dirty or
                        if (composer.changed(scope)) 0b0100 else 0b0010

        // Bits 4–5 do the same for index. For example, an unchanged index adds 0b00010000.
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

            // Every item in this list must be a CambioLine, or the cast throws.
            val line = items[index] as CambioLine

            composer.startReplaceGroup(-1475212969)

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
            composer.startReplaceGroup(-878863317)

            val lineChanged =
                composer.changed(line)

            val rememberedChange =
                composer.rememberedValue()

            // Composer.Empty means this slot has never been filled, as on the first composition of
            // the row.
            val recomputeChange =
                lineChanged ||
                        rememberedChange == Composer.Empty

            val onQuantityChange =

                if (recomputeChange) {

                    // Typing through this handler marks the line as no longer auto-filled.
                    val rememberedValue =
                        QuantityChangeHandler(line)

                    composer.updateRememberedValue(rememberedValue)

                    rememberedValue

                } else rememberedChange

            composer.endReplaceGroup()

            val onQuantityChangeHandler =
                onQuantityChange as Function1<String, Unit>



            composer.startReplaceGroup(-878858382)

            val lineChangedForRemove =
                composer.changed(line)

            val rememberedRemove =
                composer.rememberedValue()

            val recomputeRemove =
                lineChangedForRemove ||
                        rememberedRemove == Composer.Empty

            val onRemove =

                if (recomputeRemove) {

                    // Removing through this handler can add the product to the dismissed auto-fill
                    // set when a returned line shares it.
                    val rememberedValue =
                        GivenRemoveHandler(line)

                    composer.updateRememberedValue(rememberedValue)

                    rememberedValue

                } else rememberedRemove
            composer.endReplaceGroup()
            val onRemoveHandler = onRemove as () -> Unit

            CambioLineCard(
                line = line,
                stockWarning = stockWarning,
                error = error,
                enabled = enabled,
                onQuantityChange = onQuantityChangeHandler,
                onRemove = onRemoveHandler,
                composer = composer,
                0
            )
            // Closes the outer group. The two inner groups must be closed first for the slot
            // structure to match.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {

            // A skipped row keeps its previous card, and no handlers or messages are recomputed.
            composer.skipToGroupEnd()

        }

    }
}
