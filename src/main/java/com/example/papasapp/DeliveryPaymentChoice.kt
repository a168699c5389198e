/*
 * Shows the payment step for a delivery: the client name with the formatted total, a choice
 * between two payment types, and, when needed, a progress bar and an error message. All state
 * comes from the caller as MutableState holders. Reading isSending, error and paymentType here
 * makes the screen recompose whenever other code changes them. A click writes the chosen type
 * straight back into paymentType.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DeliveryPaymentChoice(
    delivery: Delivery,
    paymentType: MutableState<String?>,
    isSending: MutableState<Boolean>,
    error: MutableState<String?>
) {
    Column {
        Text(delivery.clientName + " \u00b7 " + money(delivery.total))
        Spacer(Modifier.height(12.dp))
        Text("Tipo de pago:")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each option gets an equally weighted button. An option looks selected only when
            // paymentType holds exactly that code, so any other value shows both options outlined.
            for (type in listOf("EFECTIVO", "CREDITO")) {
                if (paymentType.value == type) {
                    // The selected option is shown filled and does nothing when clicked
                    Button(
                        onClick = {},
                        modifier = Modifier.weight(1f),
                        enabled = !isSending.value
                    ) {
                        Text(paymentLabel(type))
                    }
                } else {
                    // A click stores the raw code, not the label from paymentLabel. The button is
                    // disabled while isSending is true, so the choice cannot change during a send.
                    OutlinedButton(
                        onClick = { paymentType.value = type },
                        modifier = Modifier.weight(1f),
                        enabled = !isSending.value
                    ) {
                        Text(paymentLabel(type))
                    }
                }
            }
        }
        // The progress bar appears only during a send and goes away when the caller clears
        // isSending.
        if (isSending.value) {
            Spacer(Modifier.height(12.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Null or an empty string means there is no error. Any other value is shown in the theme's error
        // color.
        if (!error.value.isNullOrEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(error.value.orEmpty(), color = MaterialTheme.colorScheme.error)
        }
    }
}
