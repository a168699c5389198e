/*
 * Renders the heading for the till's exchanges section in a lazy list item, labelled with how many
 * exchanges the given OpenTillData holds.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

//encabezado de los cambios de la caja

@Composable
fun LazyItemScope.CloseTillExchangesHeader(
    data: OpenTillData
) {
    Spacer(Modifier.height(8.dp))
    // The count is data.exchanges.size, so two exchanges give "🔁 Cambios (2):" and an empty list
    // gives "(0)".
    Text(
        "🔁 Cambios (${data.exchanges.size}):",
        color = Color(0xFF9CA3AF),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    )
}
