/*
 * Shows a courier's pending deliveries as a pull-to-refresh list and lets them open one to deliver
 * it or cancel it. DeliveriesScreen keeps the list and the selected delivery in Compose state.
 * While a delivery is selected, it renders DeliveryDetailScreen in place of the list. Loading and
 * sending run in coroutines through loadDeliveries and sendDelivery, which report back only
 * through the state setters passed to them. When the detail screen finishes, it calls onFinished
 * with whether the order was delivered. The list then drops that delivery if so and always
 * reloads.
 */
package com.example.papasapp

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Formats with two decimals and no grouping, using the default locale, so 1234.5 becomes
 * "₡1234.50", or "₡1234,50" where the locale uses a decimal comma.
 */
internal fun money(value: Double) = "₡${String.format("%.2f", value)}"

/**
 * Opens the dialer with the number filled in, rather than placing the call, so no call permission
 * is needed.
 */
private fun callClient(context: Context, phone: String) {
    try {
        // Uri.encode escapes characters that would break the tel: URI, so "+1 555" is sent as
        // "%2B1%20555".
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(phone)}")))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No hay app de teléfono para llamar.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Builds a maps search URL from the delivery's coordinates and hands it to whatever app handles
 * ACTION_VIEW, which may be a maps app or a browser.
 */
private fun openMap(context: Context, delivery: Delivery) {
    val uri = "https://www.google.com/maps/search/?api=1&query=${delivery.latitude},${delivery.longitude}"
    try {
        // startActivity throws ActivityNotFoundException when no installed app can handle the
        // intent, and the catch turns that into a short toast instead of a crash.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No hay app de mapas instalada.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Emits nothing when there is neither a phone number nor a location. Otherwise it draws one or two
 * buttons, each weighted 1f, so a lone button takes the full width and two buttons share it
 * evenly.
 */
@Composable
private fun ContactButtons(delivery: Delivery) {
    val context = LocalContext.current
    if (delivery.clientPhone.isBlank() && !delivery.hasLocation) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (delivery.clientPhone.isNotBlank()) {
            OutlinedButton(onClick = { callClient(context, delivery.clientPhone) }, modifier = Modifier.weight(1f)) {
                Text("📞 Llamar")
            }
        }
        if (delivery.hasLocation) {
            OutlinedButton(onClick = { openMap(context, delivery) }, modifier = Modifier.weight(1f)) {
                Text("📍 Ver mapa")
            }
        }
    }
}

/**
 * Loads the assigned deliveries and reports through the screen's setters: the list only on
 * success, so a failed reload keeps the deliveries already shown; the error text, empty on
 * success; then the loaded and refreshing flags.
 */
internal suspend fun loadDeliveries(
    context: Context,
    setDeliveries: (List<Delivery>) -> Unit,
    setError: (String) -> Unit,
    setLoaded: (Boolean) -> Unit,
    setRefreshing: (Boolean) -> Unit,
) {
    val (loaded, message) = loadDeliveries(context)
    loaded?.let(setDeliveries)
    setError(message)
    setLoaded(true)
    setRefreshing(false)
}

/**
 * Keeps the list state above the early return for the detail screen, so the loaded deliveries
 * survive while a delivery is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveriesScreen(onBack: () -> Unit, onDeliveryCompleted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var deliveries by remember { mutableStateOf<List<Delivery>>(emptyList()) }
    // Stays false until loadDeliveries first reports a load, and that flag is what separates the
    // spinner from the empty or error states below.
    var hasLoaded by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    // A non-null value swaps the whole screen for DeliveryDetailScreen, and setting it back to
    // null returns to the list.
    var selectedDelivery by remember { mutableStateOf<Delivery?>(null) }
    // The result callback is empty, so the permission answer has no effect here. Refresh proceeds
    // whether access is granted or not.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {}

    // Sets isRefreshing before launching, so the ↻ button disables and the pull indicator shows at
    // once, before the coroutine starts. loadDeliveries then sets the list, error text, loaded
    // flag and refreshing flag through the four lambdas.
    fun refresh() {
        isRefreshing = true
        scope.launch {
            loadDeliveries(context, { deliveries = it }, { errorMessage = it }, { hasLoaded = it }, { isRefreshing = it })
        }
    }
    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        // Ask for location access, then load the first page of deliveries.
        locationPermissionLauncher.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ))
        refresh()
    }

    // Copied to a local val so the smart cast to non-null holds inside the lambdas below, which
    // read selected.id.
    val selected = selectedDelivery
    if (selected != null) {
        DeliveryDetailScreen(
            delivery = selected,
            onBack = { selectedDelivery = null },
            onFinished = { wasDelivered ->
                selectedDelivery = null
                if (wasDelivered) {
                    // Removes the delivered order locally right away, so it does not flash back
                    // into the list while the refresh below is still running.
                    deliveries = deliveries.filter { it.id != selected.id }
                    onDeliveryCompleted()
                }
                refresh()
            },
        )
        // Returning here skips the list UI entirely, so only the detail screen is drawn while a
        // delivery is selected.
        return
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←", fontSize = 20.sp) }
            Text("Entregas", fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { refresh() }, enabled = !isRefreshing) { Text("↻") }
        }
        if (errorMessage.isNotEmpty()) {
            Text("❌ $errorMessage", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 4.dp))
        }
        Spacer(Modifier.height(8.dp))
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { refresh() },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // The first matching branch wins. Before the first load only the spinner shows. With
            // an empty list, an error message takes precedence over the "no deliveries" text.
            when {
                !hasLoaded -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                deliveries.isEmpty() && errorMessage.isNotEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(errorMessage, color = MaterialTheme.colorScheme.error)
                }
                // Made vertically scrollable even though its content is short, so the pull gesture
                // has scrollable content to reach the surrounding PullToRefreshBox.
                deliveries.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("🎉", fontSize = 48.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Sin entregas pendientes", fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("Las entregas asignadas por el dueño aparecerán aquí", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // Tapping a card only sets selectedDelivery. The next recomposition then takes
                    // the early-return path above.
                    deliveries.forEach { delivery ->
                        Card(
                            onClick = { selectedDelivery = delivery },
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFFAFAF8)),
                            border = BorderStroke(1.dp, Color(0xFFE7E5E4)),
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        ) {
                            Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                                Text(delivery.clientName, fontWeight = FontWeight.Bold)
                                if (delivery.clientAddress.isNotBlank()) Text("📍 ${delivery.clientAddress}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text("${delivery.itemsCount} artículo(s)", fontSize = 13.sp)
                                Text(money(delivery.total), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                                Text(delivery.createdAt, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Volver") }
    }
}

/**
 * Reports [status] for the delivery through completeDelivery and applies the result to the shared
 * dialog states. A delivered sale closes the dialogs and opens its receipt; a not-delivered report
 * and a change by the distributor close them and show the server's message in [changedMessage];
 * an error stays in the open dialog so the courier can retry.
 */
internal fun sendDelivery(
    scope: CoroutineScope,
    isSending: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    delivery: Delivery,
    onFinished: (Boolean) -> Unit,
    paymentType: MutableState<String?>,
    reason: MutableState<String>,
    showDelivered: MutableState<Boolean>,
    showFailed: MutableState<Boolean>,
    receipt: MutableState<Pair<String, ReceiptHeading>?>,
    changedMessage: MutableState<String?>,
    status: String,
) {
    isSending.value = true
    error.value = null
    scope.launch {
        when (val result = completeDelivery(context, delivery, status, paymentType.value, reason.value)) {
            is DeliveryResult.Done -> {
                showDelivered.value = false
                showFailed.value = false
                val dao = AppDatabase.getDatabase(context).pendingSaleDao()
                val sale = result.receiptSaleId?.let { dao.getSaleById(it) }
                if (sale != null) {
                    receipt.value = buildReceiptText(sale, dao.getItemsForSale(sale.id)) to receiptHeading(sale)
                } else {
                    changedMessage.value = result.message
                }
            }
            is DeliveryResult.Changed -> {
                showDelivered.value = false
                showFailed.value = false
                changedMessage.value = result.message
            }
            is DeliveryResult.Error -> error.value = result.message
        }
        isSending.value = false
    }
}

/**
 * Shows one delivery's client, items and totals, and drives the deliver and cancel dialogs. Every
 * outcome ends in onFinished: true after the receipt dialog, and false after the cancellation
 * message.
 */
@Composable
fun DeliveryDetailScreen(delivery: Delivery, onBack: () -> Unit, onFinished: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The dialog pieces and sendDelivery share these holders; the delegated vars read and write
    // the same state.
    val showDelivered = remember { mutableStateOf(false) }
    var showDeliverDialog by showDelivered
    val showFailed = remember { mutableStateOf(false) }
    var showCancelDialog by showFailed
    // Null shows no error in the dialogs. A value shows the failure text, and the ✅ and ✕ buttons
    // reset it to null before reopening.
    val error = remember { mutableStateOf<String?>(null) }
    var failureReason by error
    val reason = remember { mutableStateOf("") }
    var cancelReason by reason
    val isSendingState = remember { mutableStateOf(false) }
    val isSending by isSendingState
    // Null until EFECTIVO or CREDITO is chosen in the deliver dialog.
    val paymentType = remember { mutableStateOf<String?>(null) }
    // The custom cancel reason. Each button that opens a dialog clears it.
    var dialogInput by remember { mutableStateOf("") }
    val changedMessage = remember { mutableStateOf<String?>(null) }
    var resultMessage by changedMessage
    // Holds the receipt text with its heading. While it is non-null, a non-dismissable dialog
    // shows it until OK is pressed.
    val receiptState = remember { mutableStateOf<Pair<String, ReceiptHeading>?>(null) }
    val receipt by receiptState

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back is blocked while a send is in flight, so the screen cannot be left with a
            // request still pending.
            IconButton(onClick = onBack, enabled = !isSending) { Text("←", fontSize = 20.sp) }
            Text("Entrega", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Text(delivery.clientName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (delivery.clientLegalId.isNotBlank()) Text("Cédula: ${delivery.clientLegalId}", fontSize = 14.sp)
            if (delivery.clientAddress.isNotBlank()) Text("📍 ${delivery.clientAddress}", fontSize = 14.sp)
            if (delivery.clientPhone.isNotBlank()) Text("📞 ${delivery.clientPhone}", fontSize = 14.sp)
            Text("Pedido del ${delivery.createdAt}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            ContactButtons(delivery)
            if (delivery.notes.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text("Notas: ${delivery.notes}", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(12.dp))
            Text("Productos", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            delivery.items.forEach { item ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("${item.quantity} x ${item.name}", modifier = Modifier.weight(1f), fontSize = 14.sp)
                    // The line total is price times quantity, so 3 × 1.5 shows as "₡4.50".
                    Text(money(item.price * item.quantity), fontSize = 14.sp)
                }
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("Subtotal:"); Text(money(delivery.subtotal)) }
            // The tax row appears when there is any tax amount, or when isTax is 1 even with a
            // zero amount.
            if (delivery.taxAmount > 0 || delivery.isTax == 1) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("${ivaLabel(delivery.taxRate)}:"); Text(money(delivery.taxAmount)) }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Total:", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(money(delivery.total), color = MaterialTheme.colorScheme.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Resets failureReason and the input, so each new attempt opens without the last error.
        Button(onClick = { failureReason = null; dialogInput = ""; showDeliverDialog = true }, modifier = Modifier.fillMaxWidth().height(50.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A))) { Text("✅ Entregar") }
        Spacer(Modifier.height(8.dp))
        Button(onClick = { failureReason = null; cancelReason = ""; dialogInput = ""; showCancelDialog = true }, modifier = Modifier.fillMaxWidth().height(50.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))) { Text("✕ Cancelar pedido") }
    }

    // Outside taps and back are ignored while sending, so the dialog cannot close under a pending
    // request.
    if (showDeliverDialog) {
        AlertDialog(
            onDismissRequest = { if (!isSending) showDeliverDialog = false },
            title = { Text("Confirmar entrega") },
            text = {
                Column {
                    // The dialog stays open after a failed attempt; the payment choice shows the
                    // failure text and the courier can retry with Confirmar.
                    Text("¿Marcar este pedido como entregado?", fontSize = 14.sp)
                    Spacer(Modifier.height(8.dp))
                    DeliveryPaymentChoice(delivery, paymentType, isSendingState, error)
                }
            },
            confirmButton = {
                DeliverySendButton(scope, context, delivery, onFinished, isSendingState, error, paymentType, reason, showDelivered, showFailed, receiptState, changedMessage)()
            },
            dismissButton = { DeliveryDismissButton(showDelivered, isSendingState)() },
        )
    }

    // Confirm is enabled only when the reason sent is non-blank: the picked option, or for "Otra
    // razón" the trimmed typed text, so input of only spaces never reaches sendDelivery.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { if (!isSending) showCancelDialog = false },
            title = { Text("Cancelar pedido") },
            text = {
                val reasons = listOf("Cliente cambió de idea", "Cliente no contestó", "Dirección incorrecta", "Producto agotado", "Otra razón")
                Column {
                    Text("¿Razón de la cancelación?")
                    Spacer(Modifier.height(8.dp))
                    // Both the row and the radio button set cancelReason, so tapping the label
                    // selects the option too.
                    reasons.forEach { reason -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable(enabled = !isSending) { cancelReason = reason }) { RadioButton(selected = cancelReason == reason, onClick = { cancelReason = reason }, enabled = !isSending); Text(reason, fontSize = 14.sp) } }
                    // The free-text field appears only for the last option. Its trimmed contents
                    // replace the option label as the reason sent.
                    if (cancelReason == "Otra razón") {
                        OutlinedTextField(value = dialogInput, onValueChange = { dialogInput = it }, label = { Text("Razón personalizada") }, modifier = Modifier.fillMaxWidth(), enabled = !isSending)
                    }
                    failureReason?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
                }
            },
            confirmButton = {
                val sentReason = remember(cancelReason, dialogInput) { mutableStateOf(if (cancelReason == "Otra razón") dialogInput.trim() else cancelReason) }
                DeliveryCancelSendButton(scope, context, delivery, onFinished, isSendingState, error, paymentType, sentReason, showDelivered, showFailed, receiptState, changedMessage) { Text(if (isSending) "..." else "Cancelar pedido") }
            },
            dismissButton = { DeliveryCancelDismissButton(showFailed, isSendingState) { Text("Volver") } },
        )
    }

    // Shows the server's answer to a cancellation or a change by the distributor. The dismiss
    // request does nothing, so only OK closes it. OK reports false, and the list then refreshes
    // without removing the order locally.
    resultMessage?.let { message ->
        AlertDialog(onDismissRequest = { }, title = { Text("Cancelación recibida") }, text = { Text(message) }, confirmButton = { Button(onClick = { resultMessage = null; onFinished(false) }) { Text("OK") } })
    }

    // Destructures the pair into receipt text and heading. An empty dismiss handler leaves the
    // card's OK as the only way to finish.
    receipt?.let { (text, heading) ->
        Dialog(onDismissRequest = {}) {
            DeliveryReceiptCard(text, context, heading, onFinished, receiptState)()
        }
    }
}
