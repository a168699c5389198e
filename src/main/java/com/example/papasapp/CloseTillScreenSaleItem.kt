/*
 * Draws one lazy-list row for the TillSale at a given index: client, creation time and payment
 * label on the left, and the total on the right. Unpaid credit sales share one highlight color in
 * both label and total. The total uses "%.2f" in the default locale, so 1500.5 prints ₡1500.50, or
 * ₡1500,50 where the comma is the decimal mark.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CloseTillScreenSaleItem(private val items: List<TillSale>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sale = items[index]

        // SpaceBetween together with the weighted column keeps the total pinned to the right edge,
        // whatever the length of the text on the left.
        Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
        ) {
            // A sale counts as unpaid credit only when payment_type is exactly "CREDITO" and
            // paid_at is null. A credit with any paid_at value is not flagged.
            val isUnpaidCredit = sale.paid_at == null && sale.payment_type == "CREDITO"
            // The branch order matters. The unpaid check runs first, so a paid credit falls
            // through to "Crédito pagado", and every type other than "CREDITO" reads as
            // "Efectivo".
            val paymentLabel =
                    when {
                        isUnpaidCredit -> "Crédito pendiente · no se entrega"
                        sale.payment_type == "CREDITO" -> "Crédito pagado"
                        else -> "Efectivo"
                    }

            // A weight of 1f makes this column take only the width left after the total is
            // measured, so a long name or label cannot push the total off the row.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {

                // 👤 Cliente
                Text(text = sale.client_name, color = Color.White, fontSize = 14.sp)

                // 🕒 Hora
                Text(
                        text = sale.created_at,
                        color = Color.Gray,
                        fontSize = 12.sp
                )

                // 💵 Método / tipo de venta
                Text(
                        text = paymentLabel,
                        color =
                                if (isUnpaidCredit) Color(0xFFFDBA74)
                                else Color(0xFF9CA3AF),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                )
            }

            // 💰 Total
            Text(
                    text = "₡${"%.2f".format(sale.total)}",
                    color =
                            if (isUnpaidCredit) Color(0xFFFDBA74)
                            else Color(0xFF10B981),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
            )
        }
    }
}
