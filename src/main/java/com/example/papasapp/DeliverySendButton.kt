/*
 * Shows the "Confirmar" button that submits a delivery with status "DELIVERED". It hands
 * sendDelivery the coroutine scope, context, delivery, callback and every shared MutableState it
 * holds.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class DeliverySendButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val delivery: Delivery,
    private val onFinished: (Boolean) -> Unit,
    private val isSending: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val paymentType: MutableState<String?>,
    private val reason: MutableState<String>,
    private val showDelivered: MutableState<Boolean>,
    private val showFailed: MutableState<Boolean>,
    private val receipt: MutableState<Pair<String, ReceiptHeading>?>,
    private val changedMessage: MutableState<String?>,
) {

    @Composable
    operator fun invoke() {
        // The click lambda is rebuilt only when scope, context, delivery or onFinished change. The
        // MutableState holders are captured as objects, so their current values are read at click
        // time, not at remember time.
        val sendAction = remember(scope, context, delivery, onFinished) {
            {
                sendDelivery(
                    scope = scope,
                    isSending = isSending,
                    error = error,
                    context = context,
                    delivery = delivery,
                    onFinished = onFinished,
                    paymentType = paymentType,
                    reason = reason,
                    showDelivered = showDelivered,
                    showFailed = showFailed,
                    receipt = receipt,
                    changedMessage = changedMessage,
                    status = "DELIVERED",
                )
            }
        }
        // The button stays disabled until a payment type is chosen, for example when paymentType
        // is still null. It is also disabled whenever isSending is true.
        androidx.compose.material3.Button(
            onClick = sendAction,
            enabled = paymentType.value != null && !isSending.value,
            content = { Text("Confirmar") }
        )
    }
}
