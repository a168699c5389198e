/*
 * Wraps the receipt body in a full-width Material card with 16dp padding and medium shape. All
 * five constructor values pass unchanged to DeliveryReceiptCardContent. A new content object is
 * built on each recomposition, but it holds only references, so nothing is lost between rebuilds.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DeliveryReceiptCard(
    private val text: String,
    private val context: Context,
    private val heading: ReceiptHeading,
    private val onFinished: (Boolean) -> Unit,
    private val receipt: MutableState<Pair<String, ReceiptHeading>?>,
) {

    @Composable
    operator fun invoke() {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = MaterialTheme.shapes.medium
        ) {
            // `this` is the Card's ColumnScope, which the content's invoke needs as its argument.
            DeliveryReceiptCardContent(
                text = text,
                context = context,
                heading = heading,
                onFinished = onFinished,
                receipt = receipt,
            ).invoke(this)
        }
    }
}
