/*
 * Shows the driver's saved sales as a filterable, searchable list and opens a detail dialog where
 * an unpaid credit sale can be marked as paid. SaleHistoryScreen collects the sales for the
 * logged-in driver from the local database, then narrows them by the "Solo fiado" chip and the
 * search text. It refreshes credit orders once on open and again on demand. It can also upload
 * pending invoices. Tapping a card stores only the sale id. The dialog is then rebuilt from the
 * live list, so it always shows the latest row for that id. SaleDetailDialog loads the sale's
 * items, builds the receipt text and, after a confirmation step, marks the sale paid through
 * recordSalePayment.
 */
package com.example.papasapp

import android.content.Context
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
internal val UnpaidTextColor = Color(0xFF9A3412)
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
internal fun saleStatusLabel(sale: PendingSale): String {
    return when {
        sale.isUnpaidCredit -> "CRÉDITO PENDIENTE"
        sale.payment_type == "CREDITO" -> "Crédito pagado"
        else -> "Efectivo"
    }
}

// The spinner flag is set before the IO work starts and cleared on the main thread. The error
// text is emptied on success, so an old failure message goes away after a good refresh.
internal fun refresh(isRefreshing: MutableState<Boolean>, context: Context, refreshError: MutableState<String?>) {
    isRefreshing.value = true
    CoroutineScope(Dispatchers.IO).launch {
        val result = refreshCreditOrders(context)
        withContext(Dispatchers.Main) {
            SaleHistoryRefreshUpdate(result, isRefreshing, refreshError)()
        }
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
    val salesState = remember { dao.getSalesForDriver(driverId, userType) }
        .collectAsState(initial = emptyList())
    val sales by salesState

    val isRefreshing = remember { mutableStateOf(false) }
    val refreshError = remember { mutableStateOf<String?>("") }

    // Refresh once when the history opens.
    LaunchedEffect(Unit) { refresh(isRefreshing, context, refreshError) }

    var showCreditOnly by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    val selectedSaleIdState = remember { mutableStateOf<Int?>(null) }
    var selectedSaleId by selectedSaleIdState
    val isUploadingState = remember { mutableStateOf(false) }
    var isUploading by isUploadingState
    val uploadMessage = remember { mutableStateOf<String?>("") }

    // This is recomputed on every recomposition from the whole list and ignores the chip and the
    // search. For example, an unpaid credit of 1000, a paid credit of 500 and a cash sale of 300
    // give a total of 1000.
    val creditPendingTotal = sales.filter { it.isUnpaidCredit }.sumOf { it.total }
    // The result is cached until the sales, the chip or the query changes, so typing filters again
    // but plain recomposition does not.
    val filteredSales = remember(sales, showCreditOnly, searchQuery) {
        // The query is trimmed and normalized once here, and each client name and status label
        // gets the same normalization, so both sides are compared in the same form.
        val query = searchQuery.trim().normalizeForSearch()
        sales.filter { sale ->
            if (showCreditOnly && !sale.isUnpaidCredit) return@filter false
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
            if (isRefreshing.value) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                TextButton(onClick = { refresh(isRefreshing, context, refreshError) }) { Text("Actualizar") }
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

        if (!refreshError.value.isNullOrEmpty()) {
            Text(
                text = refreshError.value.orEmpty(),
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp
            )
        }

        Spacer(Modifier.height(8.dp))
        // After uploadInvoices returns, with either result, the list is refreshed and
        // onPaymentRecorded is called. The button stays disabled while isUploading is true.
        Button(
            onClick = {
                isUploading = true
                uploadMessage.value = "Subiendo facturas..."
                CoroutineScope(Dispatchers.IO).launch {
                    uploadInvoices(context, onPaymentRecorded, uploadMessage, isUploadingState, isRefreshing, refreshError)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp),
            enabled = !isUploading,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800))
        ) {
            UploadButtonContent(salesState, isUploadingState)
        }
        if (!uploadMessage.value.isNullOrEmpty()) {
            Text(
                text = uploadMessage.value.orEmpty(),
                modifier = Modifier.padding(top = 4.dp),
                color = if (uploadMessage.value.orEmpty().contains("❌")) MaterialTheme.colorScheme.error else Color(0xFF166534),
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
                items(filteredSales.size, key = { filteredSales[it].id }) { index ->
                    SaleHistoryItem(filteredSales, selectedSaleIdState)(this, index)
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
internal fun SaleHistoryCard(sale: PendingSale, onClick: () -> Unit) {
    val cardColor = when {
        sale.isUnpaidCredit -> UnpaidCardColor
        sale.payment_type == "CREDITO" -> PaidCreditCardColor
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val statusTextColor = when {
        sale.isUnpaidCredit -> UnpaidTextColor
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
    // null means the items are still loading; the print button stays disabled until they are in.
    val itemsState = remember { mutableStateOf<List<PendingSaleItem>?>(null) }
    var items by itemsState
    val showConfirmPaidState = remember { mutableStateOf(false) }
    var showConfirmPaid by showConfirmPaidState
    val isMarkingPaidState = remember { mutableStateOf(false) }
    var isMarkingPaid by isMarkingPaidState
    val errorMessageState = remember { mutableStateOf("") }
    var errorMessage by errorMessageState
    // Keyed on the sale id, so the items load again only if the dialog is shown for another sale.
    LaunchedEffect(sale.id) {
        items = withContext(Dispatchers.IO) {
            loadSaleItems(context, sale)
        }
    }
    // Copied into a local val so the null check can smart-cast it before buildReceiptText is
    // called.
    val itemsForReceipt = items
    val receiptText = if (itemsForReceipt == null) {
        ""
    } else {
        buildReceiptText(sale, itemsForReceipt, isReprint = true)
    }

    // While a payment request is running, closing is ignored, so the request's result still has a
    // dialog to show its error in.
    Dialog(
        onDismissRequest = {
            // Dismiss backdrop taps and system Back using the same close path.
            if (!isMarkingPaid) onDismiss()
        }
    ) {
        SaleDetailCardContent(
            sale = sale,
            receiptText = receiptText,
            context = context,
            onDismiss = onDismiss,
            errorMessage = errorMessageState,
            isMarkingPaid = isMarkingPaidState,
            showConfirmPaid = showConfirmPaidState,
            items = itemsState
        )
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
                            // recordSalePayment clears isMarkingPaid in both outcomes, so the
                            // dialog can be closed again; a failure shows its message.
                            recordSalePayment(context, sale, onPaymentRecorded, isMarkingPaidState, errorMessageState)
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

/**
 * The plain form of the detail dialog: the receipt or a loading/empty text, Close, and the pay
 * button that raises the confirmation. SaleDetailDialog shows the fuller SaleDetailCardContent.
 */
@Composable
private fun SaleDetailPlainDialog(
    sale: PendingSale,
    receiptText: String,
    items: List<PendingSaleItem>?,
    isMarkingPaid: Boolean,
    onDismiss: () -> Unit,
    errorMessageState: MutableState<String>,
    showConfirmPaidState: MutableState<Boolean>
) {
    var errorMessage by errorMessageState
    var showConfirmPaid by showConfirmPaidState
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
                        items.isEmpty() -> {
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
                if (sale.isUnpaidCredit) {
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
}

/** One-line search box that shows the placeholder while empty. */
@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        singleLine = true
    )
}
