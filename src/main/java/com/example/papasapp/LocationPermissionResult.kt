/*
 * Adapts a Map result into a single-argument function. The instance keeps a context, a client, six
 * mutable states and a no-argument callback, and every invoke passes all of them with the result
 * to onSaleScreenResult.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.runtime.MutableState

// Recibe un Map como resultado y lo entrega, junto con el estado capturado de la pantalla de venta.
class LocationPermissionResult(
    private val context: Context,
    private val client: ClientItem,
    private val firstState: MutableState<List<CartItem>>,
    private val secondState: MutableState<String?>,
    private val thirdState: MutableState<Boolean>,
    private val callback: () -> Unit,
    private val fourthState: MutableState<ReceiptHeading?>,
    private val fifthState: MutableState<String>,
    private val sixthState: MutableState<Boolean>
) : (Map<*, *>) -> Unit {
    override fun invoke(result: Map<*, *>) {
        // Arguments follow the constructor's order, with the result last and the callback between
        // the third and fourth states.
        onSaleScreenResult(
            context,
            client,
            firstState,
            secondState,
            thirdState,
            callback,
            fourthState,
            fifthState,
            sixthState,
            result
        )
    }
}
