/*
 * Removal callback for a returned line: drops it from CambioDraft.returned, removes at most one
 * auto-filled given line for the same product, and clears that product from dismissedAutoFill.
 * Manually added given lines stay.
 */
package com.example.papasapp

internal class LineReturnRemover(
    private val line: CambioLine,
) : Function0<Unit> {
    override operator fun invoke() {
        CambioDraft.returned.remove(element = line)
        // Also drop the given line that was auto-filled for the same product.
        val match = CambioDraft.given.firstOrNull { g -> g.productId == line.productId && g.autoFilled }
        match?.let { CambioDraft.given.remove(element = it) }
        CambioDraft.dismissedAutoFill.remove(element = line.productId)
    }
}
