/*
 * Keeps locally stored sales and the server in step, with every public entry point holding one
 * shared mutex. While holding it, the entry points call the private helpers ending in Locked,
 * which expect the lock to be held already. An upload posts every pending sale for the session as
 * one JSON array, then marks the confirmed ones as uploaded and stores their order ids. A credit
 * refresh downloads the open credit orders, inserts those not yet stored and sets the paid flag on
 * stored credit sales. Receipt text is built from a stored sale and its items.
 */
package com.example.papasapp

import android.content.Context
import androidx.room.withTransaction
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared by every public function here. A kotlinx Mutex is not reentrant, so code that already
 * holds it and calls a function that takes it again suspends forever.
 */
private val salesSyncLock = Mutex()

/**
 * Accepts numbers sent either as JSON numbers or as strings. For example, "12.5" gives 12.5, while
 * "abc", a missing key or JSON null all give 0.0.
 */
fun jsonDouble(obj: JSONObject, key: String): Double {
    val v = obj.opt(key)
    return when (v) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
}

/**
 * Any value other than exactly "CREDITO", including lowercase, prints as cash.
 */
fun paymentLabel(paymentType: String): String =
    if (paymentType == "CREDITO") "Crédito" else "Efectivo"

/**
 * Each line total is computed here as price times quantity, so 3 units at 1.5 print "@ ₡1.50 =
 * ₡4.50". Subtotal, tax and total come from the stored sale fields and are not sums of the lines.
 */
fun buildReceiptText(
    sale: PendingSale,
    items: List<PendingSaleItem>,
    isReprint: Boolean = false
): String = buildString {
    // Only the value 1 counts as taxed. It selects the invoice heading and adds the tax line.
    val taxed = sale.is_tax == 1
    val clientLabel = sale.client_name.takeIf { it.isNotBlank() }
        ?: "Cliente #${sale.client_id}"

    if (isReprint) appendLine("*** REIMPRESION ***")
    appendLine(if (taxed) "FACTURA DE VENTA" else "RECIBO DE CONSIGNACION")
    appendLine("------------------------")
    // The order number is printed only on reprints, and only once the upload has assigned one.
    if (isReprint && sale.order_id != null) appendLine("Pedido: #${sale.order_id}")
    appendLine("Cliente: $clientLabel")
    appendLine("Fecha: ${sale.created_at}")
    appendLine("Tipo de pago: ${paymentLabel(sale.payment_type)}")
    appendLine("------------------------")
    items.forEach { item ->
        val name = item.name.takeIf { it.isNotBlank() } ?: "Producto #${item.product_id}"
        appendLine("${item.quantity}x $name")
        // String.format uses the device's default locale, so the decimal separator can be a comma.
        appendLine("   @ ₡%.2f = ₡%.2f".format(item.price, item.price * item.quantity))
    }
    appendLine("------------------------")
    appendLine("Subtotal: ₡%.2f".format(sale.subtotal))
    if (taxed) {
        appendLine("${ivaLabel(sale.tax_rate)}: ₡" + "%.2f".format(sale.tax_amount))
    }
    appendLine("TOTAL: ₡%.2f".format(sale.total))
}

/**
 * Returns only the upload message and ignores the refresh's own result. A successful upload with
 * nothing pending still triggers a refresh.
 */
suspend fun uploadPendingInvoices(context: Context): String = salesSyncLock.withLock {
    val result = uploadPendingLocked(context)
    // Solo refrescar créditos si la subida tuvo éxito y la sesión sigue activa.
    if (result.success && SessionManager.isLoggedIn(context)) refreshCreditOrdersLocked(context)
    result.message
}

suspend fun refreshCreditOrders(context: Context): SyncResult = salesSyncLock.withLock {
    refreshCreditOrdersLocked(context)
}

// Marca como pagada una venta a crédito vía la API y refleja el pago localmente.
suspend fun markSalePaid(context: Context, saleId: Int): SyncResult = salesSyncLock.withLock {
    val dao = AppDatabase.getDatabase(context).pendingSaleDao()
    // Declared var because it is replaced by a fresh read after an upload.
    var sale = dao.getSaleById(saleId) ?: return@withLock SyncResult(false, "❌ Venta no encontrada.")

    // Una venta aún no subida debe subirse antes de marcarla como pagada.
    if (!sale.synced) {
        // Uploads every pending sale of the session, not just this one.
        val upload = uploadPendingLocked(context)
        // Re-reads the row because the upload changes synced and order_id in the database, which
        // leaves the in-memory copy stale.
        val refreshed = dao.getSaleById(saleId)
            ?: return@withLock SyncResult(false, "❌ Venta no encontrada.")
        // An upload can partly succeed, so this also checks that this particular sale was
        // accepted.
        if (!upload.success || !refreshed.synced) {
            return@withLock SyncResult(
                false,
                "❌ La venta debe subirse antes de marcarla como pagada y no se pudo subir. " +
                    "No se marcó como pagada. ${upload.message}"
            )
        }
        sale = refreshed
    }

    // Null when the server confirmed the upload without an orders array, because every sale was
    // then marked uploaded with a null order id.
    val orderId = sale.order_id
        ?: return@withLock SyncResult(
            false,
            "❌ Esta venta se subió sin número de pedido y no se puede marcar como pagada desde la app. " +
                "Contacte al administrador."
        )

    val body = JSONObject().put("order_id", orderId)
    val response = ApiHelper.makePostRequest(context, "mark_order_paid.php", body)
    val json = response.json
    // A status other than 200, a body that is not JSON, or success set to false all count as
    // failure.
    if (response.statusCode != 200 || json == null || !json.optBoolean("success", false)) {
        return@withLock if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            SyncResult(false, "❌ Sesión expirada.")
        } else {
            SyncResult(false, "❌ No se marcó como pagado: ${json?.optString("message", "Error desconocido") ?: "Error de conexión"}")
        }
    }

    // Reflejar el pago localmente sin esperar al siguiente refresh.
    val paidAt = if (json.isNull("paid_at")) null else json.optString("paid_at")
    // JSONObject.isNull is also true for a missing key, so an absent paid_at is stored as null.
    dao.setPaidStatus(sale.id, true, paidAt)

    // An order that was already paid is still reported as success.
    SyncResult(
        true,
        if (json.optBoolean("already_paid", false)) "✅ El pedido ya estaba pagado."
        else "✅ Pedido marcado como pagado."
    )
}

// ⚠️ Llamar solo con salesSyncLock ya tomado.
private suspend fun uploadPendingLocked(context: Context): SyncResult {
    val db = AppDatabase.getDatabase(context)
    val dao = db.pendingSaleDao()
    val driverId = SessionManager.getDriverId(context)
    val userType = SessionManager.getUserType(context)
    // Only the sales of the current driver and user type are read.
    val pending = dao.getPendingSales(driverId, userType)
    // Returns success without a network call when nothing is pending.
    if (pending.isEmpty()) return SyncResult(true, "No hay facturas pendientes.")

    val invoices = JSONArray()
    pending.forEach { sale ->
        val obj = JSONObject()
        // The server echoes local_id back so that each confirmation can be matched to its local
        // row.
        obj.put("local_id", sale.id)
        obj.put("client_id", sale.client_id)
        obj.put("total", sale.total)
        obj.put("payment_type", sale.payment_type)

        // Coordenadas: usa las de la venta; si faltan o son 0, cae a las del cliente como respaldo.
        var latitude = sale.latitude
        var longitude = sale.longitude
        // The fallback is used only when the sale's latitude is missing or 0, and the client's
        // coordinates are used only if both are non-zero. For example, a sale at (0.0, 0.0) whose
        // client is at (9.93, -84.08) sends the client's values.
        if (latitude == null || latitude == 0.0) {
            val client = db.clientDao().getClientById(sale.client_id)
            if (client != null && client.latitude != null && client.latitude != 0.0 &&
                client.longitude != null && client.longitude != 0.0) {
                latitude = client.latitude
                longitude = client.longitude
            }
        }
        // In org.json, putting a null value removes the key, so missing coordinates are left out
        // of the payload.
        obj.put("latitude", latitude)
        obj.put("longitude", longitude)

        // Líneas de la factura subidas como parte del payload.
        val itemsArray = JSONArray()
        dao.getItemsForSale(sale.id).forEach { item ->
            itemsArray.put(JSONObject().apply {
                put("product_id", item.product_id)
                put("quantity", item.quantity)
                put("price", item.price)
            })
        }
        obj.put("items", itemsArray)

        invoices.put(obj)
    }

    // El body es un JSONArray con todas las facturas pendientes.
    return try {
        val conn = URL(ApiHelper.urlFor(context, "save_invoice.php"))
            .openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        SessionManager.getToken(context)?.takeIf { it.isNotBlank() }?.let {
            conn.setRequestProperty("Authorization", "Bearer $it")
        }
        // Sent on every upload; a 426 reply is handled below.
        conn.setRequestProperty("X-App-Version", AppUpdate.installedVersion.toString())
        conn.doOutput = true
        // A timeout throws, and the catch below reports it as a network error.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(invoices.toString()) }

        val code = conn.responseCode
        // errorStream is null for an error reply without a body, which then reads as empty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val responseText = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // A body that cannot be parsed becomes an empty object, so success reads as false and the
        // message falls back to its default.
        val json = runCatching { JSONObject(responseText.trim()) }.getOrElse { JSONObject() }

        // Checked before success. The sales stay unsynced and are sent again on the next upload.
        if (code == 426) {
            AppUpdate.markRequiredByServer()
            SyncResult(false, "❌ Debe actualizar la app antes de subir facturas. Sus ventas siguen guardadas.")
        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Token vencido: expirar la sesión; los datos locales se quedan.
            SessionManager.expireSession(context)
            SyncResult(false, "❌ Sesión expirada.")
        } else if (code in 200..299 && json.optBoolean("success", false)) {
            // El servidor confirma qué facturas aceptó: orders trae local_id y order_id.
            // Sin orders se asumen guardadas todas las pendientes.
            val ordersArray = json.optJSONArray("orders")

            val ordersByLocalId = mutableMapOf<Int, Int>()
            ordersArray?.let {
                for (i in 0 until it.length()) {
                    val orderJson = it.getJSONObject(i)
                    // If a local_id appears twice, the later entry wins. A missing order_id reads
                    // as 0.
                    ordersByLocalId[orderJson.optInt("local_id")] = orderJson.optInt("order_id")
                }
            }

            // For example, with 5 pending and 3 local ids in orders, 3 are marked uploaded and the
            // message reports 2 of 5 not saved. Without an orders array all 5 are marked, with a
            // null order id. An empty array marks none.
            val savedSales = if (ordersArray == null) pending else pending.filter { it.id in ordersByLocalId }
            // Marcar como subidas todas las confirmadas en una sola transacción.
            db.withTransaction {
                savedSales.forEach { sale ->
                    dao.markAsUploaded(sale.id, ordersByLocalId[sale.id])
                }
            }
            val failed = pending.size - savedSales.size
            if (failed > 0) SyncResult(false, "❌ El servidor no guardó $failed de ${pending.size} facturas. Intente de nuevo.")
            else SyncResult(true, "✅ ${pending.size} facturas subidas correctamente.")
        } else {
            SyncResult(false, "❌ Error al subir: ${json.optString("message", "Datos inválidos")}")
        }
    } catch (e: Exception) {
        // Any exception during the request, such as a timeout or a failed connection, leaves every
        // sale pending.
        SyncResult(false, "❌ Error de red: ${e.message}")
    }
}

// ⚠️ Llamar solo con salesSyncLock ya tomado.
private suspend fun refreshCreditOrdersLocked(context: Context): SyncResult {
    val response = ApiHelper.makeGetRequest(context, "get_credit_orders.php")
    // Unlike the upload, a 401 here does not expire the session.
    if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) return SyncResult(false, "❌ Sesión expirada.")
    val orders = response.json?.optJSONArray("orders")
    if (response.statusCode != 200 || response.json?.optBoolean("success", false) != true || orders == null) {
        return SyncResult(false, response.json?.optString("message", "Error de conexión") ?: "Error de conexión")
    }

    val db = AppDatabase.getDatabase(context)
    val dao = db.pendingSaleDao()
    val driverId = SessionManager.getDriverId(context)
    val userType = SessionManager.getUserType(context)
    val business = SessionManager.getBusiness(context)
    // Encabezado del recibo que se guarda con los créditos descargados.
    val headerLines = receiptHeaderLinesFor(userType, business)

    // The inserts and paid-flag changes run in one transaction, so a failure rolls all of them
    // back.
    db.withTransaction {
        val activeIds = mutableSetOf<Int>()
        for (i in 0 until orders.length()) {
            val o = orders.getJSONObject(i)
            // A missing id reads as 0 and is treated like any other id.
            val orderId = o.optInt("id")
            activeIds.add(orderId)

            // Crear la venta local solo para créditos que aún no están registrados.
            if (dao.countByOrderId(orderId, driverId, userType) > 0) continue

            // Runs only for orders with no local row for this driver and user type.
            saveServerCreditOrder(dao, o, orderId, driverId, userType, headerLines)
        }

        // Créditos subidos que ya no vienen del servidor se marcan pagados; los activos se reabren.
        dao.getUploadedCreditSales(driverId, userType).forEach { row ->
            val orderId = row.order_id
            // The server list is taken as the set of unpaid credits. A stored sale whose order 42
            // is still listed is reopened even if it was marked paid here. An absent or null order
            // id marks the sale paid. Both changes clear the paid timestamp.
            val active = orderId != null && orderId in activeIds
            if (active && row.is_paid) {
                dao.setPaidStatus(row.id, false, null)
            } else if (!active && !row.is_paid) {
                dao.setPaidStatus(row.id, true, null)
            }
        }
    }

    // Always reports success once the server replied, even if nothing changed.
    return SyncResult(true, "Créditos actualizados.")
}

// Guarda atómicamente un pedido entregado: la factura y sus líneas.
// Idempotente: si ya existe una venta local con el mismo pedido, reutiliza su id sin crear duplicado.
// ⚠️ Toma salesSyncLock: no llamar con el lock ya tomado (deadlock).
suspend fun saveDeliveredOrder(
    context: Context,
    sale: PendingSale,
    items: List<PendingSaleItem>
): Int = salesSyncLock.withLock {
    val db = AppDatabase.getDatabase(context)
    val dao = db.pendingSaleDao()
    sale.order_id?.let { orderId ->
        // Buscar el pedido dentro del mismo conductor y tipo de usuario.
        val driverId = sale.driver_id ?: 0
        // When the order already exists, its id is returned and the given items are not inserted.
        dao.findByOrderId(orderId, driverId, sale.user_type)?.let { return@withLock it.id }
    }
    var saleId = 0
    // The sale and its lines are committed together, so a sale is never stored without its lines.
    db.withTransaction {
        saleId = dao.insertSale(sale).toInt()
        // Each item is rewritten to point at the newly generated sale row id.
        dao.insertItems(items.map { it.copy(sale_id = saleId) })
    }
    saleId
}

/**
 * Runs inside the refresh transaction. It stores a server credit order as an already uploaded,
 * unpaid credit sale together with its lines.
 */
private suspend fun saveServerCreditOrder(
    dao: PendingSaleDao,
    order: JSONObject,
    orderId: Int,
    driverId: Int,
    userType: String,
    headerLines: String?
) {
    val taxRate = jsonDouble(order, "tax_rate")
    val sale = PendingSale(
        client_id = order.optInt("client_id"),
        // Las coordenadas quedan null; is_tax=1 solo si tax_rate es mayor que 0.
        total = jsonDouble(order, "total"),
        latitude = null,
        longitude = null,
        created_at = order.optString("created_at"),
        synced = true,
        driver_id = driverId,
        user_type = userType,
        client_name = if (order.isNull("client_name")) "" else order.optString("client_name"),
        is_tax = if (taxRate > 0.0) 1 else 0,
        subtotal = jsonDouble(order, "subtotal"),
        tax_rate = taxRate,
        tax_amount = jsonDouble(order, "tax_amount"),
        payment_type = "CREDITO",
        order_id = orderId,
        header_lines = headerLines
    )
    val saleId = dao.insertSale(sale).toInt()
    // An order without an items array is stored with no lines.
    val orderItems = order.optJSONArray("items") ?: JSONArray()
    dao.insertItems((0 until orderItems.length()).map { i ->
        val row = orderItems.getJSONObject(i)
        // A missing name is stored as an empty string, so the receipt falls back to the product
        // id.
        PendingSaleItem(
            sale_id = saleId,
            product_id = row.optInt("product_id"),
            quantity = row.optInt("quantity"),
            price = jsonDouble(row, "price"),
            name = row.optString("name")
        )
    })
}
