/*
 * Shows the body text of the till-close dialog: always the entered truck number, and only when
 * hasTruckStock is true the count of leftover inventory items.
 */
package com.example.papasapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Texto del diálogo de cierre: número de camión y, si hay stock,
// cantidad de productos sobrantes que se enviarán.
internal class CloseTillTruckText(
    private val hasTruckStock: Boolean,
    private val enteredTruckNumber: MutableState<String>,
    private val inventoryList: MutableState<List<InventoryItem>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both MutableState values are read here, so the text updates when either changes. With
        // stock and 3 items it shows two lines ending in 3 products.
        Text(
            text = if (hasTruckStock)
                "Camión: ${enteredTruckNumber.value}\nSe enviarán ${inventoryList.value.size} productos sobrantes."
            else
                "Camión: ${enteredTruckNumber.value}",
            color = Color.White
        )
    }
}
