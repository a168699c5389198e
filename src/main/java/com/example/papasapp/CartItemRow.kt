/*
 * Draws one cart line with the name and unit price on the left and minus, count and plus controls
 * on the right. Both buttons write through updateCartQuantity into the shared cart state. The plus
 * button is limited by the stock of the inventory entry that has the same product_id. Reading
 * availableInventory.value during composition makes the row recompose when the inventory changes.
 */
package com.example.papasapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fila de un producto del carrito con botones para bajar o subir la cantidad según el inventario disponible.
@Composable
fun CartItemRow(item: CartItem, availableInventory: State<List<InventoryItem>>, state: MutableState<List<CartItem>>) {
    val inventory = availableInventory
    Row(
        modifier = Modifier
            .padding(12.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the text column all leftover width, which keeps the quantity controls
        // pressed to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = item.name, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // Formats with two decimals in the device's default locale. For example, 1500.5 shows
            // as ₡1500.50 c/u where the decimal separator is a dot.
            Text(
                text = "₡" + String.format("%.2f", item.price) + " c/u",
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.primary
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Sends the current quantity minus one for this product id. This row checks no lower
            // limit.
            IconButton(
                onClick = { updateCartQuantity(state, item.product_id, item.quantity - 1) },
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Icon(
                    Icons.Filled.Remove,
                    contentDescription = "Disminuir Cantidad",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                text = "" + item.quantity,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(32.dp),
                textAlign = TextAlign.Center
            )
            val quantity = item.quantity
            // Stock for this product is the first inventory entry with a matching product_id, or 0
            // when no entry matches.
            val count = inventory.value.firstOrNull { it.product_id == item.product_id }?.quantity ?: 0
            // maxOf treats negative stock as 0. With quantity 3, stock 3 or stock -2 disables the
            // plus button, and stock 5 keeps it enabled.
            val canIncrease = quantity < maxOf(0, count)
            IconButton(
                onClick = {
                    if (item.quantity < maxOf(
                            0,
                            inventory.value.firstOrNull { it.product_id == item.product_id }?.quantity ?: 0)
                    ) {
                        updateCartQuantity(state, item.product_id, item.quantity + 1)
                    }
                },
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                enabled = canIncrease
            ) {
                // The onPrimaryContainer tint contrasts with the primaryContainer background set
                // on the button above.
                Icon(
                    Icons.Filled.Add,
                    contentDescription = "Aumentar Cantidad",
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }
    }
}
