/*
 * Shows a dark red warning card inside a lazy list item, saying how many sales are not yet
 * uploaded and that they will upload before closing. The count comes from a MutableState, so the
 * card recomposes whenever that value changes.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

//ventas no subidas

@Composable
fun LazyItemScope.CloseTillUnsentCard(
    unsentSalesCount: MutableState<Int>
) {

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF7F1D1D) // rojo oscuro de advertencia
        )
    ) {
        // The text reads unsentSalesCount.value during composition, so a count of 3 gives "Hay 3
        // ventas sin subir..."; the card does not check for zero, so the caller decides when to
        // show it.
        Text(
            text = "⚠️ Hay ${unsentSalesCount.value} ventas sin subir que aún no aparecen aquí. Se subirán antes del cierre.",
            modifier = Modifier.padding(12.dp),
            color = Color.White,
            fontSize = 14.sp
        )
    }
}
