/*
 * Removes a given line from the shared draft when its remove action fires.
 */
package com.example.papasapp

internal class GivenRemoveHandler(
    private val line: CambioLine
) : Function0<Unit> {

    override fun invoke() {

        CambioDraft.given.remove(line)

        // Removed by hand: don't auto-fill it again from a returned line of the same product
        val matchesReturned =
            CambioDraft.returned.any {
                it.productId == line.productId
            }

        // Products with no returned line are only removed and never added to the dismissed set.
        if (matchesReturned) {
            CambioDraft.dismissedAutoFill.add(line.productId)
        }


    }
}
