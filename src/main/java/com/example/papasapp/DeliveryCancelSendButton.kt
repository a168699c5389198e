/*
 * Draws a button that reports the delivery with the fixed status "FAILED" by passing that status
 * and all the shared state holders to sendDelivery. The caller supplies the button's label through
 * content.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DeliveryCancelSendButton(
    scope: CoroutineScope,
    context: Context,
    delivery: Delivery,
    onFinished: (Boolean) -> Unit,
    isSending: MutableState<Boolean>,
    error: MutableState<String?>,
    paymentType: MutableState<String?>,
    reason: MutableState<String>,
    showDelivered: MutableState<Boolean>,
    showFailed: MutableState<Boolean>,
    receipt: MutableState<Pair<String, ReceiptHeading>?>,
    changedMessage: MutableState<String?>,
    content: @Composable RowScope.() -> Unit
) {
    // The button is enabled only when reason is not blank and no send is running. This blocks a
    // failure report with no reason and stops a second submit while one is in progress.
    Button(
        onClick = {
            sendDelivery(
                scope,
                isSending,
                error,
                context,
                delivery,
                onFinished,
                paymentType,
                reason,
                showDelivered,
                showFailed,
                receipt,
                changedMessage,
                "FAILED"
            )
        },
        enabled = !reason.value.isBlank() && !isSending.value,
        content = content
    )
}
