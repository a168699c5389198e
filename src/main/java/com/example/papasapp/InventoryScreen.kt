/*
 * The truck inventory as stored in Room (rows still in stock), with a sync that downloads it again
 * (InventorySyncAction) and an upload of the pending invoices (InventoryUploadAction).
 */
package com.example.papasapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun InventoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val dao = AppDatabase.getDatabase(context).inventoryDao()
    // remember keeps one Flow across recompositions, so collectAsState does not resubscribe on
    // each one. Until the first emission, items is the empty initial list and the empty-inventory
    // hint shows.
    val items by remember { dao.getAllInventory() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Sync and upload each have their own busy flag and message, so both can run at once and each
    // button disables only itself.
    val isSyncing = remember { mutableStateOf(false) }
    val syncMessage = remember { mutableStateOf("") }
    val isUploading = remember { mutableStateOf(false) }
    val uploadMessage = remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Volver") }
            Text(
                text = "Inventario del Camión",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // The flag is set on the main thread before the coroutine starts, so the button is
            // disabled at once and a quick second tap cannot launch a second sync. Nothing in this
            // screen sets it back to false; it is handed to InventorySyncAction along with
            // syncMessage.
            Button(
                onClick = {
                    isSyncing.value = true
                    scope.launch(Dispatchers.IO) {
                        // The work runs on Dispatchers.IO inside the screen's remembered scope,
                        // which is cancelled when InventoryScreen leaves the composition.
                        InventorySyncAction(context, SessionManager.getDriverId(context), onBack, syncMessage, isSyncing)
                    }
                },
                enabled = !isSyncing.value,
                modifier = Modifier.weight(1f)
            ) {
                // While busy, a 16 dp white spinner takes the label's place.
                if (isSyncing.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White)
                else Text("Sincronizar")
            }
            // Same pattern as the sync button, with isUploading and uploadMessage handed to
            // InventoryUploadAction.
            Button(
                onClick = {
                    isUploading.value = true
                    scope.launch(Dispatchers.IO) {
                        InventoryUploadAction(context, onBack, uploadMessage, isUploading)
                    }
                },
                enabled = !isUploading.value,
                modifier = Modifier.weight(1f)
            ) {
                if (isUploading.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White)
                else Text("Subir Facturas")
            }
        }
        // Each message shows only when non-empty, the sync message above the upload message, so
        // both can be visible together.
        if (syncMessage.value.isNotEmpty()) Text(text = syncMessage.value, fontSize = 14.sp)
        if (uploadMessage.value.isNotEmpty()) Text(text = uploadMessage.value, fontSize = 14.sp)
        // The hint sits above the list, and the LazyColumn is still composed with zero rows.
        if (items.isEmpty()) {
            Text(
                text = "No hay productos en el inventario. Toque Sincronizar.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 16.dp)
            )
        }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(top = 8.dp)
        ) {
            // Rows are keyed through the selector that reads assignment_id. Each row's content
            // comes from InventoryItemContent over the same items snapshot.
            items(
                count = items.size,
                key = InventoryItemsKeyLambda({ it.assignment_id }, items),
                contentType = InventoryItemsContentTypeLambda(InventoryItemsNoKey, items),
                itemContent = InventoryItemContent(items)
            )
        }
    }
}

/** One inventory row: name, SKU and base price on the left, units on the truck on the right. */
@Composable
internal fun InventoryItemCard(item: InventoryItem) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = item.name, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                // The SKU line is left out when the SKU is blank, so cards without one have one
                // line less.
                if (item.sku.isNotBlank()) Text(text = "SKU: ${item.sku}", fontSize = 12.sp)
                Text(
                    text = "₡" + String.format("%.2f", item.price),
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            // Units on the truck, unformatted: a quantity of 12 shows as "12 uds".
            Text(text = "${item.quantity} uds", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
