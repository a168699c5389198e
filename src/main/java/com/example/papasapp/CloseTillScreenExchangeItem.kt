/*
 * Draws one lazy-list row for the TillExchange at a given index. The row stacks the client name,
 * then what was returned and what was given, in a column.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CloseTillScreenExchangeItem(private val items: List<TillExchange>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Looks up the exchange in the list captured at construction, so the index must lie within
        // that list's range or the lookup throws.
        val ex = items[index]

        Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            Text(text = ex.client_name, color = Color.White, fontSize = 14.sp)

            // Both returned and given appear in their string form after the Spanish labels.
            Text(text = "Devolvió: ${ex.returned}", color = Color(0xFFD1D5DB), fontSize = 12.sp)

            Text(text = "Entregó: ${ex.given}", color = Color(0xFFD1D5DB), fontSize = 12.sp)
        }
    }
}
