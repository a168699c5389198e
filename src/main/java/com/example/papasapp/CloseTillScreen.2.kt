/*
 * Builds the till-closing screen: fetchOpenTill asks the server for the open till, parses the
 * sales, collections, returns and exchanges into an OpenTillData, and counts the local pending
 * sales for this session's driver. The screen also watches the local inventory and keeps only
 * items in stock. Once a till is loaded, a summary list, a counted-cash field and a close button
 * appear. Confirming hands a set of state setters to ConfirmCloseButton, so the close logic can
 * drive this screen's dialogs and flags. That logic can later open a receipt preview.
 * clearLocalTillData wipes pending returns and inventory from the local database.
 */
package com.example.papasapp

import android.widget.Toast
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun CloseTillScreen(
    onBack: () -> Unit,
    onCloseSuccess: () -> Unit,
    tillId: Int,
    printReceipt: Boolean = true
) {
    val context = LocalContext.current
    val db = AppDatabase.getDatabase(context)
    val dao = db.inventoryDao()

    // Starts true so the first frame shows the spinner instead of an empty summary until
    // fetchOpenTill finishes; ConfirmCloseButton can also set it through its setter.
    var isLoading by remember { mutableStateOf(true) }
    // Null until a till has been parsed; the list, amount field and close button are drawn only
    // when this is non-null.
    var openTillData by remember { mutableStateOf<OpenTillData?>(null) }
    var inventoryList by remember { mutableStateOf<List<InventoryItem>>(emptyList()) }
    // Kept as raw text and never parsed here; any non-blank value enables the close button.
    var closeAmount by remember { mutableStateOf("") }
    var showConfirmDialog by remember { mutableStateOf(false) }
    var showReceiptPreview by remember { mutableStateOf(false) }
    var receiptContent by remember { mutableStateOf("") }
    var isSaving by remember { mutableStateOf(false) }
    // Drives the warning at the top of the list; it is refreshed on every fetch from the local
    // pending-sale table.
    var unsentSalesCount by remember { mutableStateOf(0) }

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

    fun fetchOpenTill() {
        isLoading = true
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
                unsentSalesCount = pendingSales
                // On a failed request, isLoading must be cleared by hand because this return sits
                // outside the try/finally below.
                if (!response.success) {
                    Toast.makeText(context, "Modo Offline: No se pudo verificar la caja.", Toast.LENGTH_SHORT).show()
                    isLoading = false
                    onBack()
                    return@withContext
                }
                try {
                    val json = JSONObject(response.data)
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
                        // Here and below, each row also needs its id, time, client and
                        // interaction_id fields, or the whole parse fails.
                        sales.add(TillSale(s.getInt("id"), s.getString("time"), s.getString("client"),
                            s.getString("type"), parseDouble(s, "payment"),
                            parseDouble(s, "balance"), s.getInt("doc_number"), s.getInt("interaction_id")))
                    }

                    val collections = mutableListOf<TillCollection>()
                    val collectionsArr = dataJson.getJSONArray("collections")
                    for (i in 0 until collectionsArr.length()) {
                        val c = collectionsArr.getJSONObject(i)
                        // A missing amount falls back to 0.0 through optDouble instead of
                        // parseDouble.
                        collections.add(TillCollection(c.getInt("id"), c.getString("time"), c.getString("client"),
                            c.optDouble("amount", 0.0), c.getString("description"), c.getInt("interaction_id")))
                    }

                    val returns = mutableListOf<TillReturn>()
                    val returnsArr = dataJson.getJSONArray("returns")
                    for (i in 0 until returnsArr.length()) {
                        val r = returnsArr.getJSONObject(i)
                        returns.add(TillReturn(r.getInt("id"), r.getString("time"), r.getString("client"),
                            r.getString("product"), r.getInt("quantity"), parseDouble(r, "value"),
                            r.getInt("interaction_id")))
                    }

                    val exchanges = mutableListOf<TillExchange>()
                    // Exchanges are optional; when the key is absent or JSON null, the list stays
                    // empty and the parse continues.
                    if (dataJson.has("exchanges") && !dataJson.isNull("exchanges")) {
                        val exchangesArr = dataJson.getJSONArray("exchanges")
                        for (i in 0 until exchangesArr.length()) {
                            val e = exchangesArr.getJSONObject(i)
                            exchanges.add(TillExchange(e.getInt("id"), e.getString("time"), e.getString("client"),
                                e.getString("returned_product"), e.getString("new_product"), e.getInt("quantity"), e.getInt("interaction_id")))
                        }
                    }

                    val interactionId = dataJson.getInt("id")
                    // Yields null unless the key exists and holds a positive value; for example,
                    // cash_admin_id 0 gives null.
                    val cashAdminId = if (dataJson.has("cash_admin_id")) dataJson.optInt("cash_admin_id", 0).takeIf { it > 0 } else null
                    val driverId = dataJson.optInt("driver_id", 0)
                    // Null when the key is missing, JSON null, or an empty string.
                    val driverName = if (dataJson.has("driver_name") && !dataJson.isNull("driver_name")) dataJson.optString("driver_name").takeIf { it.isNotEmpty() } else null

                    // The first match wins. Driver 12 with a name gives "12 - name". Driver 12
                    // with no name but cash admin 3 gives "3 - ENTREGA DE CAJA". Driver 12 alone
                    // gives "12". With no driver and no admin, the result is null.
                    val driverInfo = when {
                        driverId > 0 && driverName != null -> "$driverId - $driverName"
                        cashAdminId != null -> "$cashAdminId - ENTREGA DE CAJA"
                        driverId > 0 -> driverId.toString()
                        else -> null
                    }

                    // All totals are taken as the server sends them, not recomputed from the lists
                    // above; any missing total becomes 0.0.
                    val salesRsd = dataJson.optDouble("total_sales_RD", 0.0)
                    val returnsRsd = dataJson.optDouble("total_returns_RD", 0.0)
                    val totalNetRsd = dataJson.optDouble("total_net_RD", 0.0)
                    val amountCashRsd = dataJson.optDouble("amount_cash_RD", 0.0)
                    val amountTransferRsd = dataJson.optDouble("amount_transfer_RD", 0.0)
                    val collectedAmountRsd = dataJson.optDouble("collected_amount_RD", 0.0)
                    val reportedAmountRsd = dataJson.optDouble("reported_amount_RD", 0.0)
                    val expensesRsd = dataJson.optDouble("expenses_RD", 0.0)
                    val initialCashFinal = dataJson.optDouble("initial_cash", 0.0)

                    // Assigning a new object triggers recomposition, which swaps the spinner for
                    // the summary once isLoading is cleared in finally.
                    openTillData = OpenTillData(
                        id = interactionId,
                        cash_admin_id = cashAdminId,
                        initial_cash = initialCashFinal,
                        period_start = dataJson.optString("period_start", ""),
                        sales = sales,
                        collections = collections,
                        returns = returns,
                        exchanges = exchanges,
                        amount_cash_RD = amountCashRsd,
                        amount_transfer_RD = amountTransferRsd,
                        collected_amount_RD = collectedAmountRsd,
                        reported_amount_RD = reportedAmountRsd,
                        total_sales_RD = salesRsd,
                        total_returns_RD = returnsRsd,
                        total_net_RD = totalNetRsd,
                        expenses_RD = expensesRsd,
                        driver_id = driverId,
                        driver_name = driverName,
                        driver_info = driverInfo
                    )
                } catch (e: Exception) {
                    // Any JSON or type error shows its message and returns to the previous screen.
                    Toast.makeText(context, "Error al procesar datos: ${e.message}", Toast.LENGTH_LONG).show()
                    onBack()
                } finally {
                    // Runs even after the early return for "no open till", so isLoading is cleared
                    // on both that path and the success path.
                    isLoading = false
                }
            }
        }
    }

    // Collects every row as Compose state and starts with an empty list until the first emission
    // arrives.
    val inventoryFlow = dao.getAllInventory().collectAsState(initial = emptyList())
    // Keyed on the emitted list, so the filter runs again whenever the inventory changes. Items
    // with zero or negative quantity are dropped before the list reaches the confirm summary and
    // ConfirmCloseButton.
    LaunchedEffect(inventoryFlow.value) {
        inventoryList = inventoryFlow.value.filter { it.quantity > 0 }
    }

    // Keyed on tillId, so the screen fetches once on entry and again if the id changes. The
    // request itself does not include tillId.
    LaunchedEffect(tillId) {
        fetchOpenTill()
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
                        UnsentSalesWarning(unsentSalesCount)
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
                    items(data.sales) { sale -> SaleRow(sale) }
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
                    item { ExchangesHeader(data) }
                    items(data.exchanges) { exchange -> ExchangeRow(exchange) }
                }

                // The empty message appears only when all four lists are empty; otherwise, each
                // non-empty section adds a header item followed by its rows.
                if (data.sales.isEmpty() && data.collections.isEmpty() && data.returns.isEmpty() && data.exchanges.isEmpty()) {
                    item { EmptyStateMessage() }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            OutlinedTextField(
                value = closeAmount,
                onValueChange = { closeAmount = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Dinero contado sugerido") },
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

            // isSaving is set through ConfirmCloseButton's setter, which keeps the button disabled
            // while a close is in progress.
            val canClose = closeAmount.isNotBlank() && !isSaving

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

    // The dialog's summary and ConfirmCloseButton both receive the current closeAmount and the
    // in-stock inventoryList. Each setter lambda writes straight back into this screen's
    // remembered state.
    if (showConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            containerColor = Color(0xFF27293D),
            title = { Text("Confirmar Cierre") },
            text = { CloseSummaryText(printReceipt, closeAmount, inventoryList) },
            confirmButton = {
                ConfirmCloseButton(
                    db, context, onBack, printReceipt, onCloseSuccess,
                    showConfirmDialog = { showConfirmDialog = it },
                    isSaving = { isSaving = it },
                    isLoading = { isLoading = it },
                    unsentSalesCount = { unsentSalesCount = it },
                    openTillData = { openTillData = it },
                    closeAmount = closeAmount,
                    inventoryList = inventoryList,
                    receiptContent = { receiptContent = it },
                    showReceiptPreview = { showReceiptPreview = it }
                )
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    Text("Cancelar", color = Color(0xFF9A9A9A))
                }
            }
        )
    }

    // Opened only when ConfirmCloseButton calls the showReceiptPreview setter, after it has stored
    // the text through receiptContent.
    if (showReceiptPreview) {
        Dialog(onDismissRequest = { showReceiptPreview = false }) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = MaterialTheme.shapes.medium
            ) {
                // Receives the database and onCloseSuccess, and gets a setter so it can close this
                // dialog itself.
                ReceiptPreviewContent(db, onCloseSuccess, receiptContent) { showReceiptPreview = it }
            }
        }
    }
}

/**
 * Deletes all pending returns first and then the whole local inventory table; as a suspend
 * function, it must be called from a coroutine.
 */
private suspend fun clearLocalTillData(db: AppDatabase) {
    db.pendingReturnDao().clearPendingReturns()
    db.inventoryDao().clearAll()
}
