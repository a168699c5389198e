/*
 * Uploads any queued sales first and, only when none are left, sends the till closure to the
 * server and builds a printable receipt. A call that finds pending sales uploads them, refreshes
 * the till totals through fetchOpenTill and returns, so the user has to confirm a second time
 * before anything is closed. The closure payload carries the truck number, the device's current
 * date and, when the truck holds stock, a product and quantity list. The server reply is routed by
 * status code on the main thread, which sets the MutableState flags the screen observes.
 */
/*
 * Builds the till-closing screen: fetchOpenTill asks the server for the open till, parses the
 * sales, collections, returns and exchanges into an OpenTillData, and counts the local pending
 * sales for this session's driver. The screen also watches the local inventory and keeps only
 * items in stock. Once a till is loaded, a summary list, a truck-number field and a close button
 * appear. Confirming hands the screen's state holders to CloseTillConfirmButton, so the close logic
 * can drive this screen's dialogs and flags. That logic can later open a receipt preview.
 * clearLocalTillData wipes pending returns and inventory from the local database.
 */
package com.example.papasapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════
//  Subir pendientes y recargar, o cerrar caja en servidor y mostrar recibo
// ═══════════════════════════════════════════════════════════════
internal suspend fun uploadAndCloseTill(
    db: AppDatabase,
    context: Context,
    hasTruckStock: Boolean,
    isProcessing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    onBack: () -> Unit,
    unsentSalesCount: MutableState<Int>,
    tillData: MutableState<OpenTillData?>,
    enteredTruckNumber: MutableState<String>,
    inventoryList: MutableState<List<InventoryItem>>,
    onCloseSuccess: () -> Unit,
    closureReceiptText: MutableState<String>,
    showClosureReceiptModal: MutableState<Boolean>
) {
    // ── 1. Subir ventas pendientes ──────────────────────────────
    val driverId = SessionManager.getDriverId(context)
    val userType = SessionManager.getUserType(context)
    // Pending sales are scoped to the current driver and user type, and the same scope is used for
    // the recount below.
    val pending = db.pendingSaleDao().getPendingSales(driverId, userType)

    if (pending.isNotEmpty()) {
        // The count is queried again after uploading instead of being read from the returned
        // message, because some uploads may fail while others succeed.
        val successMessage = uploadPendingInvoices(context)
        // Contar cuántas quedaron sin subir
        val remaining = db.pendingSaleDao().getPendingSales(
            SessionManager.getDriverId(context), SessionManager.getUserType(context)
        ).size
        // Toasts and state writes must run on the main thread, and isProcessing is cleared on both
        // branches so the screen does not stay busy.
        withContext(Dispatchers.Main) {
            isProcessing.value = false
            if (remaining > 0) {
                Toast.makeText(
                    context,
                    "❌ No se cerró la caja: hay ventas sin subir. $successMessage",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    context,
                    "✅ Ventas subidas. Revise los totales y confirme de nuevo.",
                    Toast.LENGTH_LONG
                ).show()
            }
            // Actualizar datos en pantalla con los totales ya procesados por el servidor
            fetchOpenTill(isLoading, context, db, onBack, unsentSalesCount, tillData)
        }
        // This returns even when every upload succeeded, so the closure is only sent once the user
        // has seen the refreshed totals.
        return
    }

    // ── 2. Construir payload de cierre ─────────────────────────
    val payload = JSONObject().apply {
        put("truck_number", enteredTruckNumber.value)
        put("closure_date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        val items = JSONArray()
        // Without truck stock, items is still sent as an empty array rather than left out.
        if (hasTruckStock) {
            for (item in inventoryList.value) {
                val obj = JSONObject()
                obj.put("product_id", item.product_id)
                // Negative quantities are clamped, so a count of -3 is sent as 0.
                obj.put("quantity", maxOf(0, item.quantity))
                items.put(obj)
            }
        }
        put("items", items)
    }

    // ── 3. Enviar cierre al servidor ────────────────────────────
    val result = ApiHelper.makePostRequest(context, "close_till.php", payload)

    withContext(Dispatchers.Main) {
        isProcessing.value = false

        // Status codes are checked before the success flag, so a 400, 401 or 409 reply never
        // builds a receipt.
        when {
            result.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                Toast.makeText(context, "Sesión expirada", Toast.LENGTH_LONG).show()
                onBack()
            }

            // A conflict is treated as an existing closure, so local data is cleared and the
            // screen exits as if the close had succeeded.
            result.statusCode == 409 -> {
                // Ya existe un cierre; limpiar locales y salir
                Toast.makeText(
                    context,
                    "ℹ️ ${result.json?.optString("message", "Ya cerrado.")}",
                    Toast.LENGTH_LONG
                ).show()
                clearLocalTillData(db)
                onCloseSuccess()
            }

            result.statusCode == 400 -> {
                Toast.makeText(
                    context,
                    "❌ ${result.json?.optString("message", "Datos inválidos.")}",
                    Toast.LENGTH_LONG
                ).show()
            }

            // This branch only runs when json is non-null and success is true, which keeps the !!
            // below from throwing.
            result.json?.optBoolean("success", false) == true -> {
                // ── Cierre exitoso: leer totales del servidor y mostrar recibo ──
                val r = result.json
                closureReceiptText.value = buildString {
                    appendLine("================================")
                    appendLine("       CIERRE DE CAJA")
                    appendLine("================================")
                    appendLine("ID Cierre: ${r.optInt("closure_id")}")
                    appendLine("Periodo: ${r.optString("period_start", "N/A")}")
                    appendLine("--------------------------------")
                    // The amounts are formatted with the default locale, so the decimal separator
                    // may be a comma.
                    appendLine("Total Cobrado:     ${"%.2f".format(jsonDouble(r, "total_sales"))}")
                    appendLine("Total Devoluciones: ${"%.2f".format(jsonDouble(r, "total_returns"))}")
                    appendLine("--------------------------------")
                    appendLine("TOTAL A ENTREGAR:  ${"%.2f".format(jsonDouble(r, "grand_total"))}")
                    // Pending credit comes from the locally loaded till data and not from this
                    // response, and the line is skipped when that data is null.
                    tillData.value?.let { td ->
                        appendLine("Crédito pendiente: ${"%.2f".format(td.totals.credit_pending)}")
                        appendLine("(sin cobrar, no se entrega)")
                    }
                    appendLine("================================")
                }
                // onCloseSuccess is not called here, so the screen stays open behind the receipt
                // modal.
                showClosureReceiptModal.value = true
            }

            else -> {
                Toast.makeText(
                    context,
                    "❌ ${result.json?.optString("message", "Error desconocido")}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}

@Composable
fun CloseTillScreen(
    onBack: () -> Unit,
    onCloseSuccess: () -> Unit,
    tillId: Int = 0,
    hasTruckStock: Boolean = true
) {
    val context = LocalContext.current
    val db = AppDatabase.getDatabase(context)
    val dao = db.inventoryDao()

    // Starts true so the first frame shows the spinner instead of an empty summary until
    // fetchOpenTill finishes; the close started by CloseTillConfirmButton can also set it.
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    // Null until a till has been parsed; the list, truck field and close button are drawn only
    // when this is non-null.
    val openTillDataState = remember { mutableStateOf<OpenTillData?>(null) }
    var openTillData by openTillDataState
    val inventoryListState = remember { mutableStateOf<List<InventoryItem>>(emptyList()) }
    var inventoryList by inventoryListState
    // Kept as raw text and never parsed here; any non-blank value enables the close button.
    val truckNumberState = remember { mutableStateOf("") }
    var truckNumber by truckNumberState
    val showConfirmDialogState = remember { mutableStateOf(false) }
    var showConfirmDialog by showConfirmDialogState
    val showReceiptPreviewState = remember { mutableStateOf(false) }
    var showReceiptPreview by showReceiptPreviewState
    val receiptContentState = remember { mutableStateOf("") }
    val isSavingState = remember { mutableStateOf(false) }
    var isSaving by isSavingState
    // Drives the warning at the top of the list; it is refreshed on every fetch from the local
    // pending-sale table.
    val unsentSalesCountState = remember { mutableStateOf(0) }
    var unsentSalesCount by unsentSalesCountState

    // Reads a numeric field that the server may send either as a number or as a string
    fun parseDouble(obj: JSONObject, key: String): Double {
        // opt returns null for a missing key, so the else branch covers absent fields; for example
        // "150.5" gives 150.5, while "abc" or a missing key gives 0.0.
        return when (val value = obj.opt(key)) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    // Collects every row as Compose state and starts with an empty list until the first emission
    // arrives.
    val inventoryFlow = dao.getAllInventory().collectAsState(initial = emptyList())
    // Keyed on the emitted list, so the filter runs again whenever the inventory changes. Items
    // with zero or negative quantity are dropped before the list reaches the confirm summary and
    // CloseTillConfirmButton.
    LaunchedEffect(inventoryFlow.value) {
        inventoryList = inventoryFlow.value.filter { it.quantity > 0 }
    }

    // Keyed on tillId, so the screen fetches once on entry and again if the id changes. The
    // request itself does not include tillId.
    LaunchedEffect(tillId) {
        fetchOpenTill(isLoadingState, context, db, onBack, unsentSalesCountState, openTillDataState)
    }

    // A loaded till always has a non-null period_start, because optString defaults to an empty
    // string. The fallback text therefore appears only while openTillData is null.
    val periodDisplay = openTillData?.period_start?.let { "Caja abierta desde $it" } ?: "Caja abierta desde el inicio"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1E1E2F))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White)
            }
            Text("Cierre de Caja", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }

        Spacer(modifier = Modifier.height(8.dp))
        Text(periodDisplay, fontSize = 14.sp, color = Color(0xFF9CA3AF), fontStyle = FontStyle.Italic)

        // When loading has ended but openTillData is still null, as after an error, only the
        // header is drawn, since onBack has already been called.
        if (isLoading) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFFF97316))
            }
        } else if (openTillData != null) {
            // A property delegated with "by" cannot be smart-cast after the null check, so the
            // value is copied with !! into a local val.
            val data = openTillData!!

            Spacer(modifier = Modifier.height(16.dp))

            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Pending sales are still stored only on the device, so the warning comes before
                // the summary.
                if (unsentSalesCount > 0) {
                    item {
                        CloseTillUnsentCard(unsentSalesCountState)
                    }
                }

                item {
                    TillSummary(data)
                }

                item {
                    TillTotals(data)
                }

                item {
                    InformationalCashNote()
                }

                if (data.sales.isNotEmpty()) {
                    item { SalesHeader(data) }
                    items(data.sales.size) { index -> CloseTillScreenSaleItem(data.sales)(this, index) }
                }

                if (data.collections.isNotEmpty()) {
                    item { CollectionsHeader(data) }
                    items(data.collections) { collection -> CollectionRow(collection) }
                }

                if (data.returns.isNotEmpty()) {
                    item { ReturnsHeader(data) }
                    items(data.returns) { ret -> ReturnRow(ret) }
                }

                if (data.exchanges.isNotEmpty()) {
                    item { CloseTillExchangesHeader(data) }
                    items(data.exchanges.size) { index -> CloseTillScreenExchangeItem(data.exchanges)(this, index) }
                }

                // The empty message appears only when all four lists are empty; otherwise, each
                // non-empty section adds a header item followed by its rows.
                if (data.sales.isEmpty() && data.collections.isEmpty() && data.returns.isEmpty() && data.exchanges.isEmpty()) {
                    item { EmptyStateMessage() }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            OutlinedTextField(
                value = truckNumber,
                onValueChange = { truckNumber = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Número de camión") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Color(0xFFF97316),
                    focusedBorderColor = Color(0xFFF97316),
                    unfocusedBorderColor = Color.Gray
                )
            )

            Spacer(modifier = Modifier.height(16.dp))

            // isSaving is set by the close CloseTillConfirmButton starts, which keeps the button
            // disabled while a close is in progress.
            val canClose = truckNumber.isNotBlank() && !isSaving

            Button(
                onClick = { showConfirmDialog = true },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = canClose,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF97316))
            ) {
                Text("CREAR Y CERRAR CAJA", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // The dialog's summary and CloseTillConfirmButton both receive the current truckNumber (the
    // truck number) and the in-stock inventoryList. Each state holder they get is this screen's
    // remembered state.
    if (showConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            containerColor = Color(0xFF27293D),
            title = { Text("Confirmar Cierre") },
            text = { CloseTillTruckText(hasTruckStock, truckNumberState, inventoryListState)() },
            confirmButton = {
                CloseTillConfirmButton(
                    db, context, onBack, hasTruckStock, onCloseSuccess,
                    showConfirmDialog = showConfirmDialogState,
                    isProcessing = isSavingState,
                    isLoading = isLoadingState,
                    unsentSalesCount = unsentSalesCountState,
                    tillData = openTillDataState,
                    enteredTruckNumber = truckNumberState,
                    inventoryList = inventoryListState,
                    receiptText = receiptContentState,
                    showReceiptPreview = showReceiptPreviewState
                )()
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    Text("Cancelar", color = Color(0xFF9A9A9A))
                }
            }
        )
    }

    // Opened only when the close started by CloseTillConfirmButton sets showReceiptPreview, after
    // it has stored the text in receiptContentState.
    if (showReceiptPreview) {
        Dialog(onDismissRequest = { showReceiptPreview = false }) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = MaterialTheme.shapes.medium
            ) {
                // Receives the database and onCloseSuccess, and gets the flag so it can close this
                // dialog itself.
                CloseTillReceiptContent(db, onCloseSuccess, receiptContentState, showReceiptPreviewState)(this)
            }
        }
    }
}

internal fun fetchOpenTill(
    isLoading: MutableState<Boolean>,
    context: Context,
    db: AppDatabase,
    onBack: () -> Unit,
    unsentSalesCount: MutableState<Int>,
    tillData: MutableState<OpenTillData?>
) {
    isLoading.value = true
    // The network call and the database count run on the IO dispatcher. This scope is created
    // fresh, not taken from the composition, so leaving the screen does not cancel the job.
    CoroutineScope(Dispatchers.IO).launch {
        val response = ApiHelper.makeGetRequest(context, "get_open_till.php")
        // Only the count is used, and it is filtered by the driver id and user type stored in
        // the session.
        val pendingSales = db.pendingSaleDao().getPendingSales(
            SessionManager.getDriverId(context), SessionManager.getUserType(context)
        ).size
        // Every state write, Toast and onBack call below happens on the main thread.
        withContext(Dispatchers.Main) {
            unsentSalesCount.value = pendingSales
            // On a failed request, isLoading must be cleared by hand because this return sits
            // outside the try/finally below.
            if (response.statusCode !in 200..299) {
                Toast.makeText(context, "Modo Offline: No se pudo verificar la caja.", Toast.LENGTH_SHORT).show()
                isLoading.value = false
                onBack()
                return@withContext
            }
            try {
                val json = response.json!!
                // A missing status key makes getString throw, which lands in the catch. A
                // non-success status or an absent or null data object is treated as "no open
                // till".
                if (json.getString("status") != "success" || !json.has("data") || json.isNull("data")) {
                    Toast.makeText(context, "No hay caja abierta para cerrar.", Toast.LENGTH_SHORT).show()
                    onBack()
                    return@withContext
                }

                val dataJson = json.getJSONObject("data")
                val sales = mutableListOf<TillSale>()
                // The sales, collections and returns arrays are required: getJSONArray throws
                // if one is missing, and the catch then shows an error and leaves the screen.
                val salesArr = dataJson.getJSONArray("sales")
                for (i in 0 until salesArr.length()) {
                    val s = salesArr.getJSONObject(i)
                    // Here and below, each row also needs its id, created_at and client_name
                    // fields, or the whole parse fails; paid_at may be JSON null.
                    sales.add(TillSale(s.getInt("id"), s.getString("created_at"), jsonDouble(s, "total"),
                        s.getString("client_name"), s.getString("payment_type"),
                        if (s.isNull("paid_at")) null else s.getString("paid_at")))
                }

                val collections = mutableListOf<TillCollection>()
                val collectionsArr = dataJson.getJSONArray("collections")
                for (i in 0 until collectionsArr.length()) {
                    val c = collectionsArr.getJSONObject(i)
                    // A missing total falls back to 0.0 through optDouble instead of
                    // jsonDouble.
                    collections.add(TillCollection(c.getInt("id"), c.getString("created_at"), c.getString("paid_at"),
                        c.optDouble("total", 0.0), c.getString("client_name")))
                }

                val returns = mutableListOf<TillReturn>()
                val returnsArr = dataJson.getJSONArray("returns")
                for (i in 0 until returnsArr.length()) {
                    val r = returnsArr.getJSONObject(i)
                    returns.add(TillReturn(r.getInt("id"), r.getString("created_at"),
                        if (r.isNull("order_id")) null else r.getInt("order_id"), r.getString("status"),
                        r.getString("client_name"), jsonDouble(r, "total_value")))
                }

                val exchanges = mutableListOf<TillExchange>()
                // Exchanges are optional; when the key is absent or JSON null, the list stays
                // empty and the parse continues.
                if (dataJson.has("exchanges") && !dataJson.isNull("exchanges")) {
                    val exchangesArr = dataJson.getJSONArray("exchanges")
                    for (i in 0 until exchangesArr.length()) {
                        val e = exchangesArr.getJSONObject(i)
                        exchanges.add(TillExchange(e.getInt("id"), e.getString("created_at"), e.getString("client_name"),
                            e.getString("returned"), e.getString("given")))
                    }
                }

                // All totals are taken as the server sends them in its totals object, not
                // recomputed from the lists above; any missing total becomes 0.
                val totalsJson = dataJson.getJSONObject("totals")
                val totals = TillTotals(
                    sales_count = totalsJson.optInt("sales_count", 0),
                    returns_count = totalsJson.optInt("returns_count", 0),
                    collections_count = totalsJson.optInt("collections_count", 0),
                    total_sales = totalsJson.optDouble("total_sales", 0.0),
                    total_collections = totalsJson.optDouble("total_collections", 0.0),
                    credit_pending = totalsJson.optDouble("credit_pending", 0.0),
                    total_returns = totalsJson.optDouble("total_returns", 0.0),
                    grand_total = totalsJson.optDouble("grand_total", 0.0)
                )

                // Assigning a new object triggers recomposition, which swaps the spinner for
                // the summary once isLoading is cleared in finally.
                tillData.value = OpenTillData(
                    period_start = dataJson.optString("period_start", ""),
                    sales = sales,
                    collections = collections,
                    returns = returns,
                    exchanges = exchanges,
                    totals = totals
                )
            } catch (e: Exception) {
                // Any JSON or type error shows its message and returns to the previous screen.
                Toast.makeText(context, "Error al procesar datos: ${e.message}", Toast.LENGTH_LONG).show()
                onBack()
            } finally {
                // Runs even after the early return for "no open till", so isLoading is cleared
                // on both that path and the success path.
                isLoading.value = false
            }
        }
    }
}

/**
 * Deletes all pending returns first and then the whole local inventory table; as a suspend
 * function, it must be called from a coroutine.
 */
internal suspend fun clearLocalTillData(db: AppDatabase) {
    db.pendingReturnDao().clearPendingReturns()
    db.inventoryDao().clearAll()
}
