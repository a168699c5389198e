/*
 * Builds the product-exchange screen: the driver picks a client, lists the products the client
 * returns and the products handed over from the truck, then saves the exchange to the server. All
 * draft data lives in the shared CambioDraft object, so it survives leaving and re-entering the
 * screen until it is saved, discarded or found to belong to another user. Adding or editing a
 * returned line calls preselectGiven, which mirrors it into the given list capped at truck stock.
 * Saving posts once on an IO coroutine and writes the outcome back to the draft on the main
 * thread. It then refreshes the local truck inventory or, if that fails, subtracts the given
 * quantities in Room.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer

/**
 * Al seleccionar un producto "devuelto", pre-selecciona el mismo producto en "entregado" con la
 * cantidad devuelta, con tope en el stock del camión. Se omite si el tendero ya editó la cantidad
 * a mano (no se sobrescribe su dato) o si borró el ítem en "entregado" en esta sesión.
 */
internal fun preselectGiven(line: CambioLine, inventory: List<InventoryItem>) {
    // A product whose mirrored given line the user deleted stays excluded until a given line for
    // it is added again through the given picker.
    if (CambioDraft.dismissedAutoFill.contains(line.productId)) return
    // A returned line without a valid quantity leaves the given list untouched.
    val qty = line.quantity ?: return
    // A product missing from the truck inventory counts as stock 0.
    val stock = inventory.firstOrNull { it.product_id == line.productId }?.quantity ?: 0
    val existing = CambioDraft.given.firstOrNull { it.productId == line.productId }
    // Example: returned 5 with stock 3 creates a given line "3" marked autoFilled, and returned 2
    // with stock 3 creates "2". With stock 0 no line is added.
    if (existing == null) {
        if (stock > 0) {
            CambioDraft.given.add(
                CambioLine(
                    productId = line.productId,
                    name = line.name,
                    sku = line.sku,
                    quantity = minOf(qty, stock).toString(),
                    autoFilled = true
                )
            )
        }
    } else if (existing.autoFilled) {
        // This runs again on every returned-quantity edit and every inventory change, so an
        // autoFilled line follows the current values. For example, editing returned from 5 to 2
        // with stock 3 rewrites the line to "2".
        if (stock > 0) {
            // Tope a las cantidades actuales de ambos lados al devolver o ajustar.
            existing.quantityText = minOf(qty, stock).toString()
        } else {
            // Sin stock disponible ya no hay nada que entregar de este producto.
            CambioDraft.given.remove(existing)
        }
    }
    // Si autoFilled es false, el tendero editó la cantidad a mano: se respeta, no se toca.
}

/**
 * Descarga el catálogo maestro desde el servidor e insertarlo en Room.
 * Devuelve true si quedó al día.
 */
suspend fun downloadMasterProducts(context: Context): Boolean {
    // Success requires status 200, a parsed body, success true and a products array. Anything else
    // returns false and leaves the stored catalog as it was.
    val result = ApiHelper.makeGetRequest(context, "get_master_products.php")
    val response = result.json
    val products = response?.optJSONArray("products")
    if (result.statusCode != 200 || response == null || !response.optBoolean("success", false) || products == null) {
        return false
    }
    // Every entry is parsed before Room is touched, so an entry lacking id or name makes
    // getInt/getString throw and the table stays unchanged; the caller in CambiosScreen catches
    // that. A missing sku becomes an empty string.
    val parsed = (0 until products.length()).map { index ->
        val item = products.getJSONObject(index)
        MasterProduct(
            id = item.getInt("id"),
            name = item.getString("name"),
            sku = item.optString("sku", ""),
            price = jsonDouble(item, "price")
        )
    }
    // replaceAll receives the whole parsed list, so the stored catalog ends up holding what the
    // server sent.
    AppDatabase.getDatabase(context).masterProductDao().replaceAll(parsed)
    return true
}

private fun saveCambio(context: Context) {
    // Blocks a second save while one is in flight; the flag is cleared on the main thread once the
    // request has finished.
    if (CambioDraft.isSaving) return
    // With no client selected nothing is sent and isSaving stays false.
    val client = CambioDraft.client ?: return
    CambioDraft.isSaving = true
    // Old messages are cleared so the outcome shown belongs to this attempt only.
    CambioDraft.errorMessage = ""
    CambioDraft.successMessage = ""
    // Snapshot de entregados para descontar el inventario local si el servidor no responde el inventario.
    val givenSnapshot = CambioDraft.given.map { it.productId to (it.quantity ?: 0) }

    // Serializes each line as product_id plus quantity. The confirm path that leads here opens
    // only when summaryError is null, so every quantity has been checked by then.
    fun itemsJson(list: List<CambioLine>): JSONArray {
        val array = JSONArray()
        list.forEach { line ->
            array.put(JSONObject().put("product_id", line.productId).put("quantity", line.quantity))
        }
        return array
    }

    // Request body holds the client id plus the returned and given lists in draft order.
    val json = JSONObject()
        .put("client_id", client.id)
        .put("returned_items", itemsJson(CambioDraft.returned))
        .put("given_items", itemsJson(CambioDraft.given))

    // The application context is used for the background work, because the coroutine is not tied
    // to the screen and may keep running after it closes.
    val appContext = context.applicationContext
    CoroutineScope(Dispatchers.IO).launch {
        // Intento único: un guardado de cambio nunca se reintenta. Si no hubo respuesta, no
        // garantiza que el servidor no haya guardado el cambio — solo que la app no lo sabe.
        // Reintentar aquí podría registrar el mismo cambio dos veces.
        val result = ApiHelper.makeSingleAttemptPost(appContext, "create_exchange.php", json)
        val response = result.json
        // There are three outcomes. Success needs a 2xx code and success true. A confirmed
        // rejection is any answer whose body carries success false, e.g. 200 or 500 with
        // {"success":false}. Everything else counts as unknown, including status -1 or a 2xx with
        // no parsable body.
        val codeOk = result.statusCode in 200..299
        val success = codeOk && response != null && response.optBoolean("success", false)
        val confirmedRejection = result.statusCode != -1 && response != null &&
            response.has("success") && !response.optBoolean("success", false)

        // Draft fields are written on the main thread, where the screen reads them.
        withContext(Dispatchers.Main) {
            applySaveResult(saved = success, json = response, rejected = confirmedRejection)
        }
        if (success) {
            // Uses givenSnapshot because clearEntries above has already emptied the given list.
            // withContext completes before this line runs, so that ordering always holds.
            refreshTruckAfterSave(appContext, givenSnapshot)
        } else if (!confirmedRejection) {
            // Red rota: se intenta refrescar el inventario local desde el servidor.
            try {
                // Failures here are ignored, because the lost-connection message already tells the
                // user to check before saving again.
                val driverId = SessionManager.getDriverId(appContext)
                downloadInventory(appContext, driverId)
            } catch (_: Exception) {
                // No se pudo confirmar con el servidor; el tendero refresca luego.
            }
        }
    }
}

/** Refresca el inventario del camión tras un cambio exitoso; si falla, descuenta lo entregado localmente. */
private suspend fun refreshTruckAfterSave(context: Context, given: List<Pair<Int, Int>>) {
    // Success is judged by downloadInventory's result text starting with the check mark; any
    // exception counts as failure.
    val refreshed = try {
        val driverId = SessionManager.getDriverId(context)
        downloadInventory(context, driverId).startsWith("✅")
    } catch (_: Exception) {
        false
    }
    if (refreshed) return

    val dao = AppDatabase.getDatabase(context).inventoryDao()
    // Takes the first emitted inventory list from the Flow. Each given quantity is subtracted from
    // the first row with that product, using its assignment_id, and products not on the truck are
    // skipped.
    val inventory = dao.getAllInventory().first()
    given.forEach { (productId, quantity) ->
        inventory.firstOrNull { it.product_id == productId }?.let { item ->
            dao.subtractQuantity(item.assignment_id, quantity)
        }
    }
    // successMessage already holds the saved text set before this function was called, so this
    // sentence is appended to it.
    withContext(Dispatchers.Main) {
        CambioDraft.successMessage += " No se pudo actualizar el inventario desde el servidor; se descontó en el teléfono. Sincronice cuando tenga conexión."
    }
}

/**
 * Shared by the inline error and the unconfirmed-save dialog so both show identical wording.
 */
private const val LOST_CONNECTION_MESSAGE = "No se recibió respuesta del servidor. El cambio pudo haberse guardado. Antes de guardar de nuevo, revise la lista de Cambios en Cierre de Caja o el inventario del camión."

// Cantidad actual del producto en el inventario local del camión (0 si no está).
internal fun stockOf(inventory: List<InventoryItem>, productId: Int): Int =
    inventory.firstOrNull { it.product_id == productId }?.quantity ?: 0

// Error de cantidad de una línea de "entregado"; null si es válida.
internal fun givenError(inventory: List<InventoryItem>, line: CambioLine): String? {
    // A null quantity counts as missing. Otherwise the line is valid up to current truck
    // stock: stock 4 accepts 4 and rejects 5.
    val quantity = line.quantity ?: return "Ingrese una cantidad mayor a 0."
    val stock = stockOf(inventory, line.productId)
    return if (quantity > stock) "No puede ser mayor al inventario del camión ($stock)." else null
}

@Composable
fun CambiosScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val database = AppDatabase.getDatabase(context)
    // Each Flow is created once and kept by remember; clients and catalog read as empty until Room
    // emits.
    val clients by remember { database.clientDao().getAllClients() }.collectAsState(emptyList())
    val master by remember { database.masterProductDao().getAllProducts() }.collectAsState(emptyList())
    // null hasta que Room entrega la primera lectura del inventario.
    val inventoryOrNull by remember { database.inventoryDao().getAllInventory() }.collectAsState(null)
    // Rendering and validation use an empty list until Room's first read arrives, while the
    // preselect effect below waits for the real value.
    val truckInventory = inventoryOrNull ?: emptyList()
    // These flags are screen-local and reset when the screen leaves composition, unlike the
    // CambioDraft fields.
    var isRefreshing by remember { mutableStateOf(false) }
    var warning by remember { mutableStateOf("") }
    var showClientPicker by remember { mutableStateOf(false) }
    var showReturnedPicker by remember { mutableStateOf(false) }
    var showGivenPicker by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    var showDiscard by remember { mutableStateOf(false) }

    // Al abrir: descarta el borrador de otro usuario y refresca catálogo e inventario del camión.
    LaunchedEffect(Unit) {
        // The key combines user type and driver id; a draft started under a different key is wiped
        // on entry.
        val driverId = SessionManager.getDriverId(context)
        val expected = userKey(SessionManager.getUserType(context), driverId)
        if (CambioDraft.userKey != expected) {
            CambioDraft.clearEntries()
            CambioDraft.userKey = expected
        }
        // A success message from an earlier save is not shown again on reopening.
        CambioDraft.successMessage = ""
        isRefreshing = true
        // The downloads run on IO; an empty warning hides the warning row.
        warning = withContext(Dispatchers.IO) { loadCambiosWarning(context, driverId, database) }
        isRefreshing = false
    }

    // Pre-selecciona "entregado" para cada ítem "devuelto" cuando cambia el inventario del camión.
    LaunchedEffect(inventoryOrNull) {
        // Skipping the initial null matters. Against an empty list every stock is 0, and
        // preselectGiven would then delete every autoFilled given line.
        val inventory = inventoryOrNull ?: return@LaunchedEffect
        CambioDraft.returned.forEach { preselectGiven(it, inventory) }
    }

    // Primer problema que impide guardar el cambio; null si se puede guardar.
    val summaryError: String? = when {
        // Checks run in this order and only the first failure is shown; with no client and no
        // lines only the client message appears. Null enables the save button.
        CambioDraft.client == null -> "Seleccione un cliente."
        CambioDraft.returned.isEmpty() -> "Agregue al menos un producto devuelto."
        CambioDraft.returned.any { it.quantity == null } -> "Revise las cantidades de los productos devueltos."
        CambioDraft.given.isEmpty() -> "Agregue al menos un producto entregado del camión."
        CambioDraft.given.any { givenError(truckInventory, it) != null } -> "Revise las cantidades de los productos entregados."
        else -> null
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Back is disabled while saving. With draft content it asks before discarding;
            // otherwise it leaves directly.
            IconButton(
                onClick = { if (CambioDraft.hasContent) showDiscard = true else onBack() },
                enabled = !CambioDraft.isSaving
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
            Text(
                "Cambios",
                modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
            // Spinner shows only while the on-open downloads run.
            if (isRefreshing) CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }

        // Takes the remaining height so the summary text and save button stay below the list.
        LazyColumn(
            modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (warning.isNotEmpty()) item { Text(warning, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            if (CambioDraft.successMessage.isNotEmpty()) {
                item {
                    Text(
                        CambioDraft.successMessage,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
                    )
                }
            }

            item { CambioSectionTitle("Cliente") }
            item {
                OutlinedButton(
                    onClick = { showClientPicker = true },
                    modifier = Modifier.fillMaxWidth(), enabled = !CambioDraft.isSaving
                ) {
                    Text(CambioDraft.client?.name ?: "Seleccionar cliente", modifier = Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, null)
                }
            }

            item { CambioSectionTitle("Productos devueltos por el cliente") }
            // Keys carry an r or g prefix because the same product id can appear in both sections
            // of this one LazyColumn, where keys must be unique. toList renders a copy of the
            // draft list.
            items(CambioDraft.returned.toList(), key = { "r${it.productId}" }) { line ->
                val notInTruck = truckInventory.none { it.product_id == line.productId }
                // Returned products not carried on the truck are still accepted; the subtitle only
                // warns about them.
                CambioLineCard(
                    line = line,
                    subtitle = if (notInTruck) "No está en el camión; no se puede dar de baja" else null,
                    error = if (line.quantity == null) "Ingrese una cantidad mayor a 0." else null,
                    enabled = !CambioDraft.isSaving,
                    // Each edit re-runs the mirror so an autoFilled given line follows the new
                    // returned quantity.
                    onQuantityChange = LineQuantityChangeHandler(line, truckInventory),
                    // Quitar un ítem devuelto también quita su espejo auto-llenado en entregado,
                    // pero si fue agregado a mano (autoFilled = false) se conserva.
                    onRemove = LineReturnRemover(line)
                )
            }
            item {
                OutlinedButton(
                    onClick = { showReturnedPicker = true },
                    modifier = Modifier.fillMaxWidth(), enabled = !CambioDraft.isSaving
                ) { Text("Agregar producto devuelto") }
            }

            item { CambioSectionTitle("Productos entregados desde el camión") }
            // Given lines show current truck stock and are validated against it on every
            // recomposition.
            items(CambioDraft.given.toList(), key = { "g${it.productId}" }) { line ->
                CambioLineCard(
                    line = line,
                    subtitle = "Disponible: ${stockOf(truckInventory, line.productId)}",
                    error = givenError(truckInventory, line),
                    enabled = !CambioDraft.isSaving,
                    // A manual edit clears autoFilled, so preselectGiven keeps it from then on.
                    onQuantityChange = QuantityChangeHandler(line),
                    // Si su devuelto sigue vigente, se marca como descartado para que no se vuelva
                    // a precargar.
                    onRemove = GivenRemoveHandler(line)
                )
            }
            item {
                OutlinedButton(
                    onClick = {
                        showGivenPicker = true
                    },
                    modifier = Modifier.fillMaxWidth(), enabled = !CambioDraft.isSaving
                ) { Text("Agregar producto entregado") }
            }

            // Error from the last save attempt, shown at the end of the list.
            if (CambioDraft.errorMessage.isNotEmpty()) {
                item { Text(CambioDraft.errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        }

        if (summaryError != null) {
            Text(
                summaryError,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 4.dp)
            )
        }
        // Opens the confirmation dialog rather than saving directly. After an unconfirmed save it
        // stays disabled until the draft is cleared.
        Button(
            onClick = { showConfirm = true },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = summaryError == null && !CambioDraft.isSaving && !CambioDraft.unconfirmedSave
        ) {
            // While saving, the label is replaced by a spinner and the button stays disabled.
            if (CambioDraft.isSaving) CircularProgressIndicator(
                color = Color.White,
                modifier = Modifier.size(20.dp)
            ) else Text("Guardar cambio")
        }
    }

    // Selector de cliente de la lista local, con filtro acento-insensible
    if (showClientPicker) {
        // The picked entry is mapped back to the full client row by its id.
        CambioPickerDialog(
            title = "Seleccionar cliente",
            emptyText = "No hay clientes. Sincronice en Mis Clientes.",
            entries = clients.map { PickerEntry(it.id, it.name, it.address) },
            onDismiss = { showClientPicker = false },
            onPick = { entry ->
                CambioDraft.client = clients.firstOrNull { it.id == entry.id }
                showClientPicker = false
            }
        )
    }
    // Selector de devuelto: catálogo maestro descargado (incluye productos fuera del camión).
    if (showReturnedPicker) {
        // Products already returned are hidden, so each product appears at most once in the
        // returned list.
        val already = CambioDraft.returned.map { it.productId }
        // A new returned line starts at quantity "1" and is mirrored at once; with stock 0 nothing
        // is added to given.
        CambioPickerDialog(
            title = "Producto devuelto",
            emptyText = "No hay productos disponibles.",
            entries = master.filter { it.id !in already }.map { PickerEntry(it.id, it.name, it.sku) },
            onDismiss = { showReturnedPicker = false },
            onPick = { entry ->
                val newLine = CambioLine(entry.id, entry.title, entry.subtitle, "1")
                CambioDraft.returned.add(newLine)
                preselectGiven(newLine, truckInventory)
                showReturnedPicker = false
            }
        )
    }
    // Selector de entregado: productos del inventario local del camión.
    if (showGivenPicker) {
        // Only products with stock above 0 and not already in the given list are offered.
        val already = CambioDraft.given.map { it.productId }
        CambioPickerDialog(
            title = "Producto del camión",
            emptyText = "No hay productos con inventario en el camión.",
            entries = truckInventory.filter {
                it.quantity > 0 && it.product_id !in already
            }.map { PickerEntry(it.product_id, it.name, "Disponible: ${it.quantity}") },
            onDismiss = { showGivenPicker = false },
            onPick = { entry ->
                CambioDraft.given.add(CambioLine(entry.id, entry.title, "", "1"))
                // Un nuevo ítem a mano en entregado vuelve a habilitar la auto-precarga para su producto.
                CambioDraft.dismissedAutoFill.remove(entry.id)
                showGivenPicker = false
            }
        )
    }

    if (showConfirm) {
        // Confirming closes the dialog first and then starts saveCambio, whose isSaving guard
        // blocks repeated submits.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Confirmar cambio") },
            text = { Text("Se guardará el cambio para el cliente seleccionado.") },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirm = false
                        saveCambio(context)
                    }
                ) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancelar") } }
        )
    }
    // Read from CambioDraft because saveCambio raises it from outside this composable once the
    // request ends.
    if (CambioDraft.showUnconfirmedNotice) {
        AlertDialog(
            onDismissRequest = { CambioDraft.showUnconfirmedNotice = false },
            title = { Text("No se pudo confirmar") },
            text = { Text(LOST_CONNECTION_MESSAGE) },
            confirmButton = {
                Button(
                    onClick = {
                        CambioDraft.showUnconfirmedNotice = false
                    }
                ) { Text("Entendido") }
            }
        )
    }
    // Leaving through this dialog clears the draft before calling onBack.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            title = { Text("Salir sin guardar") },
            text = { Text("Se perderán los datos capturados del cambio.") },
            confirmButton = {
                Button(
                    onClick = {
                        showDiscard = false
                        CambioDraft.clearEntries()
                        onBack()
                    }
                ) { Text("Salir") }
            },
            dismissButton = {
                TextButton(onClick = { showDiscard = false }) { Text("Seguir editando") }
            }
        )
    }
}

@Composable
private fun CambioSectionTitle(title: String) {
    // Section header with a little top spacing to separate groups.
    Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

/**
 * Draws one editable line without changing it directly. Every quantity change goes through
 * onQuantityChange, so the caller decides validation and side effects such as mirroring.
 */
@Composable
internal fun CambioLineCard(
    line: CambioLine,
    subtitle: String?,
    error: String?,
    enabled: Boolean,
    onQuantityChange: (String) -> Unit,
    onRemove: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(modifier = Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(line.name, modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                IconButton(onClick = onRemove, enabled = enabled) { Icon(Icons.Default.Delete, "Quitar ${line.name}", tint = MaterialTheme.colorScheme.error) }
            }
            if (subtitle != null) {
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Cantidad:", fontSize = 14.sp)
                // An empty or unparsable value counts as 2 and becomes 1. Otherwise the value
                // drops by one but never below 1: "7" gives "6" and "1" stays "1".
                OutlinedButton(
                    onClick = {
                        onQuantityChange(maxOf(1, (line.quantityText.toIntOrNull() ?: 2) - 1).toString())
                    },
                    modifier = Modifier.size(44.dp), enabled = enabled, contentPadding = PaddingValues(0.dp)
                ) { Text("−", fontSize = 20.sp) }
                OutlinedTextField(
                    value = line.quantityText,
                    // Solo dígitos, hasta 5 caracteres.
                    onValueChange = { text ->
                        if (text.length <= 5 && text.all { it.isDigit() }) onQuantityChange(text)
                    },
                    modifier = Modifier.width(84.dp), enabled = enabled,
                    textStyle = LocalTextStyle.current.copy(fontSize = 16.sp, textAlign = TextAlign.Center),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true
                )
                // An empty or unparsable value counts as 0, so it becomes "1"; "4" gives "5".
                OutlinedButton(
                    onClick = { onQuantityChange(((line.quantityText.toIntOrNull() ?: 0) + 1).toString()) },
                    modifier = Modifier.size(44.dp), enabled = enabled, contentPadding = PaddingValues(0.dp)
                ) { Text("+", fontSize = 20.sp) }
            }
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * Modal list picker with a search box. It keeps the entries whose title or subtitle contains the
 * normalized query, and hands the tapped entry to onPick.
 */
@Composable
private fun CambioPickerDialog(
    title: String,
    emptyText: String,
    entries: List<PickerEntry>,
    onDismiss: () -> Unit,
    onPick: (PickerEntry) -> Unit
) {
    // The search text is local to the dialog and starts empty each time the dialog is shown again.
    val search = remember { mutableStateOf("") }
    // Recomputed only when entries or the query change. The query is trimmed, both sides go
    // through normalizeForSearch, and a blank query shows every entry.
    val filtered = remember(entries, search.value) {
        val query = search.value.trim().normalizeForSearch()
        if (query.isEmpty()) entries
        else entries.filter { it.title.normalizeForSearch().contains(query) || it.subtitle.normalizeForSearch().contains(query) }
    }
    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) {
            CambioPickerDialogColumnContent(title, filtered, entries, emptyText, onPick, onDismiss, search)
        }
    }
}

/** Forma de búsqueda sin acentos ni mayúsculas: "Pérez" y "perez" coinciden. */
fun String.normalizeForSearch(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()
