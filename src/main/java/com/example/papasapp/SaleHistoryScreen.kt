/*
 * Shows the driver's saved sales as a filterable, searchable list and opens a detail dialog where
 * an unpaid credit sale can be marked as paid. SaleHistoryScreen collects the sales for the
 * logged-in driver from the local database, then narrows them by the "Solo fiado" chip and the
 * search text. It refreshes credit orders once on open and again on demand. It can also upload
 * pending invoices. Tapping a card stores only the sale id. The dialog is then rebuilt from the
 * live list, so it always shows the latest row for that id. SaleDetailDialog loads the sale's
 * items, builds the receipt text and, after a confirmation step, sends the full amount and item
 * list to the server.
 */
package com.example.papasapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used for unpaid credit, both on the summary card at the top and on each unpaid sale card.
 */
private val UnpaidCardColor = Color(0xFFFFE0B2)
private val UnpaidTextColor = Color(0xFF9A3412)
/**
 * Used for credit sales that are no longer unpaid.
 */
private val PaidCreditCardColor = Color(0xFFDCFCE7)
private val PaidCreditTextColor = Color(0xFF166534)

/**
 * Checks run in order, so the unpaid test wins over the payment type. A credit sale still owing
 * shows "CRÉDITO PENDIENTE", a paid credit sale shows "Crédito pagado", and any other payment type
 * shows "Efectivo". SaleHistoryCard picks its colors with the same order of checks, and the search
 * also matches against this label.
 */
private fun saleStatusLabel(sale: PendingSale): String {
    return when {
        sale.isUnpaidCredit() -> "CRÉDITO PENDIENTE"
        sale.payment_type == "CREDITO" -> "Crédito pagado"
        else -> "Efectivo"
    }
}

@Composable
fun SaleHistoryScreen(onBack: () -> Unit, onPaymentRecorded: () -> Unit) {
    val context = LocalContext.current
    val dao = AppDatabase.getDatabase(context).pendingSaleDao()
    val driverId = remember { SessionManager.getDriverId(context) }
    val userType = remember { SessionManager.getUserType(context) }
    // The flow is remembered so that recomposition does not subscribe to the query again. Because
    // remember has no keys, the driver id and user type read on first composition stay fixed for
    // the life of the screen.
    val sales by remember { dao.getSalesForDriver(driverId, userType) }
        .collectAsState(initial = emptyList())

    var isRefreshing by remember { mutableStateOf(false) }
    var refreshError by remember { mutableStateOf("") }

    // The spinner flag is set before the IO work starts and cleared on the main thread. The error
    // text is emptied on success, so an old failure message goes away after a good refresh.
    fun refresh() {
        isRefreshing = true
        CoroutineScope(Dispatchers.IO).launch {
            val result = refreshCreditOrders(context)
            withContext(Dispatchers.Main) {
                isRefreshing = false
                refreshError = if (result.success) "" else result.message
            }
        }
    }

    // Refresh once when the history opens.
    LaunchedEffect(Unit) { refresh() }

    var showCreditOnly by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var selectedSaleId by remember { mutableStateOf<Int?>(null) }
    var isPaying by remember { mutableStateOf(false) }
    var payStatus by remember { mutableStateOf("") }

    // This is recomputed on every recomposition from the whole list and ignores the chip and the
    // search. For example, an unpaid credit of 1000, a paid credit of 500 and a cash sale of 300
    // give a total of 1000.
    val creditPendingTotal = sales.filter { it.isUnpaidCredit() }.sumOf { it.total }
    // The result is cached until the sales, the chip or the query changes, so typing filters again
    // but plain recomposition does not.
    val filteredSales = remember(sales, showCreditOnly, searchQuery) {
        // The query is trimmed and normalized once here, and each client name and status label
        // gets the same normalization, so both sides are compared in the same form.
        val query = searchQuery.trim().normalizeForSearch()
        sales.filter { sale ->
            if (showCreditOnly && !sale.isUnpaidCredit()) return@filter false
            if (query.isEmpty()) return@filter true

            // A sale matches if any field contains the query. created_at and order_id are compared
            // as raw text, so a query of "15" matches order 1502 or any date text containing "15".
            // A null order_id never matches.
            sale.client_name.normalizeForSearch().contains(query) ||
                sale.created_at.contains(query) ||
                saleStatusLabel(sale).normalizeForSearch().contains(query) ||
                sale.order_id?.toString()?.contains(query) == true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Volver") }
            Text(
                text = "Historial de Ventas",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // The spinner takes the place of the refresh button while a refresh runs, which stops
            // a second refresh from being started from here.
            if (isRefreshing) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                TextButton(onClick = { refresh() }) { Text("Actualizar") }
            }
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            colors = CardDefaults.cardColors(containerColor = UnpaidCardColor)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "Crédito pendiente:",
                    color = UnpaidTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // Two decimals are shown, so a total of 1000 appears as ₡1000.00.
                Text(
                    text = "₡${String.format("%.2f", creditPendingTotal)}",
                    color = UnpaidTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        if (refreshError.isNotEmpty()) {
            Text(
                text = refreshError,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp
            )
        }

        Spacer(Modifier.height(8.dp))
        // After syncPendingSales returns, with either result, the list is refreshed and
        // onPaymentRecorded is called. The button stays disabled while isPaying is true.
        Button(
            onClick = {
                isPaying = true
                payStatus = "Subiendo facturas..."
                CoroutineScope(Dispatchers.IO).launch {
                    val result = syncPendingSales(context)
                    withContext(Dispatchers.Main) {
                        isPaying = false
                        // The success or failure mark is put at the front of the message. The
                        // status text below picks its color by checking for the failure mark.
                        payStatus = if (result.success) "✅ ${result.message}" else "❌ ${result.message}"
                        refresh()
                        onPaymentRecorded()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp),
            enabled = !isPaying,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800))
        ) {
            // The count is the size of the whole sales list, not of the filtered list.
            Text(
                if (isPaying) "Subiendo..."
                else "📤 Subir Facturas" + if (sales.isNotEmpty()) " (${sales.size})" else ""
            )
        }
        if (payStatus.isNotEmpty()) {
            Text(
                text = payStatus,
                modifier = Modifier.padding(top = 4.dp),
                color = if (payStatus.contains("❌")) MaterialTheme.colorScheme.error else Color(0xFF166534),
                fontSize = 13.sp
            )
        }
        // The search field appears only when at least one sale exists. searchQuery keeps its value
        // even while the field is hidden.
        if (sales.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            SearchField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                placeholder = "Buscar cliente, fecha, pedido o tipo de pago"
            )
        }
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            FilterChip(
                selected = !showCreditOnly,
                onClick = { showCreditOnly = false },
                label = { Text("Todas") }
            )
            FilterChip(
                selected = showCreditOnly,
                onClick = { showCreditOnly = true },
                label = { Text("Solo fiado") }
            )
        }

        // When nothing is shown, the message checks an active search first, then the credit-only
        // chip, and only after that treats the list as truly empty.
        if (filteredSales.isEmpty()) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = when {
                        searchQuery.isNotBlank() -> "No se encontraron ventas para \"$searchQuery\"."
                        showCreditOnly -> "No hay créditos pendientes."
                        else -> "Todavía no hay ventas guardadas."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by sale id keeps each card's identity the same when the list is filtered
                // or reordered.
                items(filteredSales, key = { it.id }) { sale ->
                    SaleHistoryCard(sale = sale, onClick = { selectedSaleId = sale.id })
                }
            }
        }
    }

    // The dialog is found again by id on every recomposition. If the sale leaves the list, the
    // dialog closes. If the flow sends an updated row, the dialog shows it; for example, once the
    // sale is no longer unpaid credit, the mark-paid button disappears.
    sales.find { it.id == selectedSaleId }?.let { selectedSale ->
        SaleDetailDialog(
            sale = selectedSale,
            onDismiss = { selectedSaleId = null },
            onPaymentRecorded = onPaymentRecorded
        )
    }
}

@Composable
private fun SaleHistoryCard(sale: PendingSale, onClick: () -> Unit) {
    val cardColor = when {
        sale.isUnpaidCredit() -> UnpaidCardColor
        sale.payment_type == "CREDITO" -> PaidCreditCardColor
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val statusTextColor = when {
        sale.isUnpaidCredit() -> UnpaidTextColor
        sale.payment_type == "CREDITO" -> PaidCreditTextColor
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = cardColor)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A blank client name falls back to the numeric client id, so a card always has a
                // title.
                Text(
                    text = if (sale.client_name.isBlank()) "Cliente #${sale.client_id}" else sale.client_name,
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = sale.created_at,
                    color = Color.DarkGray,
                    fontSize = 13.sp
                )
                Text(
                    text = saleStatusLabel(sale),
                    color = statusTextColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Marks sales whose synced flag is false, meaning they still need uploading.
                if (!sale.synced) {
                    Text(
                        text = "Sin subir",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            Text(
                text = "₡${String.format("%.2f", sale.total)}",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun SaleDetailDialog(
    sale: PendingSale,
    onDismiss: () -> Unit,
    onPaymentRecorded: () -> Unit
) {
    val context = LocalContext.current
    // null means the items are still loading. An empty list means the sale has no items. The
    // dialog body shows a different text for each case.
    var items by remember { mutableStateOf<List<PendingSaleItem>?>(null) }
    var showConfirmPaid by remember { mutableStateOf(false) }
    var isMarkingPaid by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    // Keyed on the sale id, so the items load again only if the dialog is shown for another sale.
    LaunchedEffect(sale.id) {
        items = withContext(Dispatchers.IO) {
            AppDatabase.getDatabase(context).pendingSaleDao().getItemsForSale(sale.id)
        }
    }
    // Copied into a local val so the null check can smart-cast it before buildReceiptText is
    // called.
    val itemsForReceipt = items
    val receiptText = if (itemsForReceipt == null) {
        ""
    } else {
        buildReceiptText(sale, itemsForReceipt, includePriceAndTotal = true)
    }

    // While a payment request is running, closing is ignored, so the request's result still has a
    // dialog to show its error in.
    Dialog(
        onDismissRequest = {
            // Dismiss backdrop taps and system Back using the same close path.
            if (!isMarkingPaid) onDismiss()
        }
    ) {
        val bottomScrollState = rememberScrollState()

        // The card is limited to 92% of the height. The weighted middle column takes whatever
        // space remains, so long receipts scroll while the Close button and the pay button stay
        // visible.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Detalle de venta",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start
                )

                Spacer(Modifier.height(8.dp))

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    when {
                        items == null -> {
                            Text(
                                text = "Cargando...",
                                modifier = Modifier.fillMaxWidth(),
                                fontFamily = FontFamily.Monospace,
                                fontSize = 13.sp
                            )
                        }
                        items?.isEmpty() == true -> {
                            Text(
                                text = "Sin items",
                                modifier = Modifier.fillMaxWidth(),
                                fontFamily = FontFamily.Monospace,
                                fontSize = 13.sp
                            )
                        }
                        else -> {
                            // Only the receipt text scrolls. The title and the buttons stay in
                            // place.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .verticalScroll(bottomScrollState)
                            ) {
                                Text(
                                    text = receiptText,
                                    modifier = Modifier.fillMaxWidth(),
                                    fontFamily = FontFamily.Monospace,
                                    fontSize = 13.sp,
                                    softWrap = true
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))

                // Checks the same flag as the dialog's own close path, so Close does nothing
                // during a payment request.
                TextButton(
                    onClick = { if (!isMarkingPaid) onDismiss() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Cerrar")
                }

                if (errorMessage.isNotEmpty()) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }

                // The pay button is offered only for unpaid credit sales. Paid credits and cash
                // sales show only the receipt and Close.
                if (sale.isUnpaidCredit()) {
                    Spacer(Modifier.height(4.dp))
                    // Any earlier error is cleared before the confirmation opens, so an old
                    // message is not shown next to a new try.
                    Button(
                        onClick = {
                            // Ask for confirmation before marking the credit as paid.
                            errorMessage = ""
                            showConfirmPaid = true
                        },
                        enabled = !isMarkingPaid,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                    ) {
                        Text(if (isMarkingPaid) "Guardando..." else "✓ Marcar Crédito Pagado")
                    }
                }
            }
        }
    }

    if (showConfirmPaid) {
        // Confirming hides the alert, locks the dialog through isMarkingPaid, and sends the
        // request on the IO dispatcher.
        AlertDialog(
            onDismissRequest = { showConfirmPaid = false },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirmPaid = false
                        isMarkingPaid = true
                        errorMessage = ""
                        CoroutineScope(Dispatchers.IO).launch {
                            // The items are read again from the database instead of using the
                            // items state, so the request does not depend on whether the dialog
                            // has finished loading.
                            val pendingItems = AppDatabase.getDatabase(context)
                                .pendingSaleDao()
                                .getItemsForSale(sale.id)
                            // Each item becomes productId:quantity:price, and items are joined
                            // with "|". For example, product 7 with quantity 2 at price 150.0 and
                            // product 9 with quantity 1 at 80.0 give "7:2:150.0|9:1:80.0".
                            val itemsStr = pendingItems.joinToString("|") {
                                "${it.product_id}:${it.quantity}:${it.price}"
                            }
                            // A thrown exception is turned into null, so network failures and
                            // unsuccessful responses both end at the same error message.
                            val response = try {
                                ApiClient.service.markCreditSalePaid(
                                    clientId = sale.client_id.toString(),
                                    sellerId = sale.seller_id.toString(),
                                    total = sale.total.toString(),
                                    itemsStr = itemsStr
                                )
                            } catch (_: Exception) {
                                null
                            }

                            // The UI state is changed back on the main thread. isMarkingPaid is
                            // cleared in both outcomes so the dialog can be closed again.
                            withContext(Dispatchers.Main) {
                                isMarkingPaid = false
                                // Only a successful response counts as paid. Any other result,
                                // including null, leaves the sale as it was and shows the error
                                // text.
                                if (response?.isSuccessful == true) {
                                    onPaymentRecorded()
                                } else {
                                    errorMessage =
                                        "No se pudo actualizar el crédito. Revise conexión, token y saldo."
                                }
                            }
                        }
                    }
                ) {
                    // The alert's text shows the client and the exact total with two decimals, so
                    // the driver can check the amount before confirming.
                    Text("Sí, está pagado")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmPaid = false }) { Text("Cancelar") }
            },
            title = { Text("¿Confirmar crédito pagado?") },
            text = {
                Text(
                    "Cliente: ${if (sale.client_name.isBlank()) "Cliente #${sale.client_id}" else sale.client_name}" +
                        "\nMonto: ₡${String.format("%.2f", sale.total)}" +
                        "\n\nSe registra el pago del monto completo y entra a su caja abierta."
                )
            }
        )
    }
}
