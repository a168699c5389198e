/*
 * One product row whose editable quantity text is kept in Compose state.
 */
package com.example.papasapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CambioLine(
    val productId: Int,
    val name: String,
    val sku: String,
    quantity: String,
    autoFilled: Boolean = false
) {
    var quantityText by mutableStateOf(quantity)
    var autoFilled by mutableStateOf(autoFilled)
    /**
     * Blank, non-numeric, zero or negative text gives null; "3" gives 3.
     */
    val quantity: Int? get() = quantityText.toIntOrNull()?.takeIf { it > 0 }
}
