/*
 * The sale to one client. The cart has one row per truck inventory row, priced for the client with
 * its tier prices, every quantity starting at 0. The driver sets quantities (CartItemRow), picks the
 * payment type and taps "Generar Factura" (GenerateInvoiceClick -> onSaleScreenAction), which asks
 * for location permission first when it is missing (LocationPermissionResult -> onSaleScreenResult).
 * The sale is then saved offline, the stock deducted, and the receipt shown in a preview with its
 * print button (SaleScreenColumnContent). The device location is stored on the sale afterwards
 * and, when the client has none, on the client.
 */
package com.example.papasapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Time allowed for a fresh location fix after the sale is saved.
private const val SALE_LOCATION_TIMEOUT_MS = 15000L

/**
 * Fine and coarse location are requested together, and onSaleScreenAction treats a grant of either
 * one as enough to skip the request.
 */
private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

@Composable
fun SaleScreen(client: ClientItem, onBack: () -> Unit) {
    val context = LocalContext.current
    val db = AppDatabase.getDatabase(context)
    val inventory = remember { db.inventoryDao().getAllInventory() }.collectAsState(initial = emptyList())
    // Empty until the effect below gets its first combined emission, so the empty-stock hint shows
    // briefly on entry.
    val cart = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    // Null until the driver taps a payment option, and Generar Factura stays disabled while it is
    // null.
    val paymentType = remember { mutableStateOf<String?>(null) }
    val isProcessing = remember { mutableStateOf(false) }
    val invoiceHeading = remember { mutableStateOf<ReceiptHeading?>(null) }
    val invoiceText = remember { mutableStateOf("") }
    val showInvoicePreview = remember { mutableStateOf(false) }
    // Only clears the busy flag. Both the click adapter and the permission-result adapter carry
    // it, so a failed sale can re-enable the button.
    val onInvoiceError = { isProcessing.value = false }

    // The cart is rebuilt, every quantity back at 0, whenever the stock or the tier prices change
    // (a saved sale lowers the stock).
    LaunchedEffect(client.id) {
        // A client without a tier gets flowOf(emptyList()), which emits once, so combine still
        // emits on every inventory change, each time with an empty price map.
        val tierPrices = client.price_tier_id?.let { db.tierPriceDao().getPricesForTier(it) } ?: flowOf(emptyList())
        db.inventoryDao().getAllInventory().combine(tierPrices) { items, prices ->
            val byProduct = prices.associate { it.product_id to it.amount }
            // One CartItem per inventory row, not per product. Two assignment rows of product 5
            // give two lines, and updateCartQuantity, which matches on product_id, sets both at
            // once.
            items.map { CartItem(it.assignment_id, it.product_id, it.name, priceForClient(it, byProduct), 0) }
        }.collect { cart.value = it }
    }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        LocationPermissionResult(
            context, client, cart, paymentType, isProcessing, onInvoiceError,
            invoiceHeading, invoiceText, showInvoicePreview
        )
    )
    // Computed on every recomposition from the whole cart, zero-quantity lines included, whereas
    // generateInvoice totals only the lines above 0.
    val totals = calcOrderTotals(cart.value, TaxSettings.rateForClient(context, client))

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Volver") }
            Text(
                text = "Venta: ${client.name}",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
        if (cart.value.isEmpty()) {
            Text(
                text = "No hay productos en el inventario del camión.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 16.dp)
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows read this snapshot of the cart by index; no key is given, so rows are
            // identified by position.
            val items = cart.value
            items(
                count = items.size,
                contentType = SaleScreenItemsContentTypeLambda(SaleScreenItemsDefaultKey(), items)
            ) { index -> SaleScreenItemContent(items, inventory, cart, index) }
        }
        Column(modifier = Modifier.padding(vertical = 8.dp)) {
            Text(text = "Subtotal: ₡%.2f".format(totals.subtotal), fontSize = 16.sp)
            // The tax line appears only when the client's is_tax is exactly 1; the subtotal and
            // total lines always show.
            if (client.is_tax == 1) {
                Text(text = "${ivaLabel(totals.taxRate)}: ₡" + "%.2f".format(totals.taxAmount), fontSize = 16.sp)
            }
            Text(text = "Total: ₡%.2f".format(totals.total), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            listOf(PAYMENT_EFECTIVO, PAYMENT_CREDITO).forEach { option ->
                val selected = paymentType.value == option
                if (selected) {
                    // Unlike the delivery payment choice, the selected option stays clickable and
                    // simply writes the same value again.
                    Button(onClick = { paymentType.value = option }, modifier = Modifier.weight(1f)) {
                        PaymentOptionLabel(selected, option)
                    }
                } else {
                    OutlinedButton(onClick = { paymentType.value = option }, modifier = Modifier.weight(1f)) {
                        PaymentOptionLabel(selected, option)
                    }
                }
            }
        }
        // A new GenerateInvoiceClick is built on each recomposition. It holds the MutableState
        // holders themselves, so the click reads the cart and payment type as they are at tap
        // time.
        Button(
            onClick = GenerateInvoiceClick(
                context, launcher, client, cart, paymentType, isProcessing, onInvoiceError,
                invoiceHeading, invoiceText, showInvoicePreview
            ),
            // Refused until a payment type and at least one unit are chosen.
            enabled = !isProcessing.value && paymentType.value != null && cart.value.any { it.quantity > 0 },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(56.dp)
        ) {
            GenerateInvoiceButtonContent(isProcessing.value, paymentType.value)
        }
    }

    if (showInvoicePreview.value) {
        // The sale is already saved: dismissing the preview leaves the sale like printing does.
        Dialog(onDismissRequest = { showInvoicePreview.value = false; onBack() }) {
            Card {
                SaleScreenColumnContent(client, context, onBack, invoiceHeading, invoiceText, showInvoicePreview)
            }
        }
    }
}

/** Sets the quantity of the cart line(s) of productId, never below 0. */
fun updateCartQuantity(cart: MutableState<List<CartItem>>, productId: Int, quantity: Int) {
    // Negative input clamps to 0, so -1 gives 0. No upper limit is applied here, and every line
    // with that product_id gets the same quantity.
    cart.value = cart.value.map { if (it.product_id == productId) it.copy(quantity = maxOf(0, quantity)) else it }
}

/** Label of the preview's print button. */
@Composable
internal fun RowScope.SaleScreenButtonText(client: ClientItem) {
    // Factura for taxed clients (is_tax 1), Recibo for any other value.
    Text(
        text = if (client.is_tax == 1) "🖨️ Imprimir Factura" else "🖨️ Imprimir Recibo",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

/** "Generar Factura": goes on at once with location permission, else asks for it first. */
internal fun onSaleScreenAction(
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    client: ClientItem,
    cart: MutableState<List<CartItem>>,
    paymentType: MutableState<String?>,
    isProcessing: MutableState<Boolean>,
    onError: () -> Unit,
    invoiceHeading: MutableState<ReceiptHeading?>,
    invoiceText: MutableState<String>,
    showInvoicePreview: MutableState<Boolean>
) {
    // With any, either grant counts, so with only coarse location granted the sale goes ahead
    // without asking.
    val granted = LOCATION_PERMISSIONS.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
    if (granted) {
        generateInvoice(context, client, cart, paymentType, isProcessing, onError, invoiceHeading, invoiceText, showInvoicePreview)
    } else {
        // Nothing else happens on this path: isProcessing stays false and the sale waits for the
        // permission answer, which reaches generateInvoice through onSaleScreenResult.
        launcher.launch(LOCATION_PERMISSIONS)
    }
}

/** The permission answer: the sale goes on either way; without permission it keeps no location. */
internal fun onSaleScreenResult(
    context: Context,
    client: ClientItem,
    cart: MutableState<List<CartItem>>,
    paymentType: MutableState<String?>,
    isProcessing: MutableState<Boolean>,
    onError: () -> Unit,
    invoiceHeading: MutableState<ReceiptHeading?>,
    invoiceText: MutableState<String>,
    showInvoicePreview: MutableState<Boolean>,
    result: Map<*, *>
) {
    generateInvoice(context, client, cart, paymentType, isProcessing, onError, invoiceHeading, invoiceText, showInvoicePreview)
}

/**
 * Saves the sale on a background coroutine, shows the receipt on the main thread, and only then
 * tries for a location. isProcessing is set here and cleared in the success lambda; on failure,
 * reportInvoiceError receives onError.
 */
private fun generateInvoice(
    context: Context,
    client: ClientItem,
    cart: MutableState<List<CartItem>>,
    paymentType: MutableState<String?>,
    isProcessing: MutableState<Boolean>,
    onError: () -> Unit,
    invoiceHeading: MutableState<ReceiptHeading?>,
    invoiceText: MutableState<String>,
    showInvoicePreview: MutableState<Boolean>
) {
    // Without a payment type or any line above 0 it returns quietly, before isProcessing is
    // touched. The button's enabled check normally rules out both cases.
    val payment = paymentType.value ?: return
    val lines = cart.value.filter { it.quantity > 0 }
    if (lines.isEmpty()) return
    // Set before the coroutine starts, so the button disables at once and a second tap cannot
    // start a second sale.
    isProcessing.value = true
    // This scope is not tied to the screen, so the save and the location step go on after the
    // dialog closes and onBack runs.
    CoroutineScope(Dispatchers.IO).launch {
        val db = AppDatabase.getDatabase(context)
        // Passed to saveSaleAndDeductStock, and its element is read again after the try for the
        // location update.
        val saleId = Ref.IntRef()
        try {
            val totals = calcOrderTotals(lines, TaxSettings.rateForClient(context, client))
            val userType = SessionManager.getUserType(context)
            // Coordinates start null and are written later by updateSaleLocation; created_at comes
            // from the device clock in the default locale.
            val sale = PendingSale(
                client_id = client.id,
                total = totals.total,
                latitude = null,
                longitude = null,
                created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
                driver_id = SessionManager.getDriverId(context),
                client_name = client.name,
                is_tax = client.is_tax,
                subtotal = totals.subtotal,
                tax_rate = totals.taxRate,
                tax_amount = totals.taxAmount,
                payment_type = payment,
                user_type = userType,
                header_lines = receiptHeaderLinesFor(userType, SessionManager.getBusiness(context))
            )
            // Passed to saveSaleAndDeductStock; its element is what buildReceiptText gets as the
            // sale's items.
            val saleItems = Ref.ObjectRef<List<PendingSaleItem>>()
            saveSaleAndDeductStock(saleId, db.pendingSaleDao(), sale, saleItems, lines, db)
            // The copy takes its id from saleId.element, for the receipt and the success callback.
            val saved = sale.copy(id = saleId.element)
            val receipt = buildReceiptText(saved, saleItems.element)
            // UI state is written on the main thread. The lambda fills the text and heading, opens
            // the preview and clears the busy flag, in that order.
            withContext(Dispatchers.Main) {
                notifyInvoiceSuccess({ text, heading ->
                    invoiceText.value = text
                    invoiceHeading.value = heading
                    showInvoicePreview.value = true
                    isProcessing.value = false
                }, receipt, saved)
            }
        } catch (e: Exception) {
            // Any exception in the save or the receipt goes to reportInvoiceError on the main
            // thread along with onError. return@launch then skips the location step, so no
            // location is requested after a failure.
            withContext(Dispatchers.Main) { reportInvoiceError(onError, context, e) }
            return@launch
        }
        // The fix is sought only after the preview is up, so the driver does not wait the up to
        // 15000 ms for it, and a null fix writes nothing. The sale gets the coordinates by its id,
        // and the client only through setLocationIfMissing.
        getCurrentLocation(context, SALE_LOCATION_TIMEOUT_MS)?.let { (lat, lon) ->
            db.pendingSaleDao().updateSaleLocation(saleId.element, lat, lon)
            db.clientDao().setLocationIfMissing(client.id, lat, lon)
        }
    }
}
