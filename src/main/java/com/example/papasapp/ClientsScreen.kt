/*
 * "Mis Clientes": the driver's clients as stored in Room, with a sync that downloads clients and
 * tier prices through downloadClients. Tapping a client opens SaleScreen for that client in place
 * of the list; leaving the sale returns to the list.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ClientsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // getDatabase returns the same instance on every recomposition, so this lookup does not reopen
    // the database.
    val dao = AppDatabase.getDatabase(context).clientDao()
    // remember keeps a single Flow so collectAsState does not resubscribe on each recomposition.
    // The list starts empty until Room's first emission, so the empty-list hint can show briefly.
    val clients by remember { dao.getAllClients() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val isSyncing = remember { mutableStateOf(false) }
    val syncMessage = remember { mutableStateOf("") }
    // A non-null client swaps the list for the sale of that client.
    var selectedClient by remember { mutableStateOf<ClientItem?>(null) }

    // The delegated var cannot be smart-cast, so it is copied to a local val before the null
    // check.
    val selected = selectedClient
    if (selected != null) {
        SaleScreen(client = selected, onBack = { selectedClient = null })
        // The early return comes after every remember above, so the client flow and sync state
        // stay in place while the sale is open and are there again when it closes.
        return
    }

    fun sync() {
        // isSyncing is set before the launch, and the spinner replaces the Sincronizar button
        // until it clears, so two syncs cannot run at once.
        isSyncing.value = true
        scope.launch(Dispatchers.IO) {
            val result = downloadClients(context, SessionManager.getDriverId(context))
            // downloadClients runs on IO and returns the message to show; state is written back on
            // Main.
            withContext(Dispatchers.Main) {
                syncMessage.value = result
                isSyncing.value = false
                // If the session is no longer stored when the sync ends, the screen leaves on its
                // own rather than staying open logged out.
                if (!SessionManager.isLoggedIn(context)) onBack()
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Volver") }
            Text(
                text = "Mis Clientes",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            if (isSyncing.value) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                TextButton(onClick = { sync() }) { Text("Sincronizar") }
            }
        }
        if (syncMessage.value.isNotEmpty()) {
            Text(text = syncMessage.value, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
        }
        if (clients.isEmpty()) {
            Text(
                text = "No hay clientes guardados. Toque Sincronizar.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 16.dp)
            )
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by client id, so rows keep their state when the list is reordered or
            // refreshed. Tapping sets selectedClient, which on the next composition swaps the list
            // for SaleScreen.
            items(
                count = clients.size,
                key = ClientsItemsKeyLambda({ it.id }, clients),
                contentType = ClientsItemsContentTypeLambda(NullContentType(), clients),
                itemContent = ClientsItemContent(clients) { selectedClient = it }
            )
        }
    }
}

/** Name, address, phone and price tier of one client, inside its card. */
@Composable
internal fun ClientItemCardContent(client: ClientItem) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = client.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Blank address or phone lines are left out rather than shown with only the icon.
        if (client.address.isNotBlank()) Text(text = "📍 ${client.address}", fontSize = 14.sp)
        if (client.phone.isNotBlank()) Text(text = "📞 ${client.phone}", fontSize = 14.sp)
        // Only a null tier name hides this line; an empty name still shows "Precio: ".
        client.price_tier_name?.let {
            Text(text = "Precio: $it", fontSize = 14.sp, color = MaterialTheme.colorScheme.primary)
        }
    }
}
