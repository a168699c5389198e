/*
 * Shows the "Cancelar" button, which hides the delivered dialog by setting showDelivered to false.
 * It is disabled while isSending is true.
 */
package com.example.papasapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DeliveryDismissButton(
    private val showDelivered: MutableState<Boolean>,
    private val isSending: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // The lambda is created once with no keys, so it keeps the showDelivered holder from the
        // first composition.
        val dismissAction = remember {
            {
                showDelivered.value = false
            }
        }
        TextButton(
            onClick = dismissAction,
            enabled = !isSending.value,
            content = { Text("Cancelar") }
        )
    }
}
