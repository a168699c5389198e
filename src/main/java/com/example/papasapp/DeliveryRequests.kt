/*
 * Turns the server's assigned-order JSON into Delivery objects and reports a driver's outcome
 * back. loadDeliveries calls get_assigned_orders.php, and parseDeliveries, parseDelivery and the
 * lenient field readers turn each order and its item_list into Delivery and DeliveryItem values,
 * sorted by creation time. completeDelivery takes a location fix, posts the body from
 * completeDeliveryBody, and maps the HTTP status and JSON reply onto a DeliveryResult. Only a
 * confirmed DELIVERED outcome reaches deliveryReceipt and the local save. Both suspend functions
 * switch to Dispatchers.IO themselves.
 */
package com.example.papasapp

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Outcome values the driver can report to `complete_delivery.php`.
const val OUTCOME_DELIVERED = "DELIVERED"
const val OUTCOME_FAILED = "FAILED"

/**
 * Int extraction that accepts both a JSON number and a numeric string.
 * Anything else yields 0.
 */
fun jsonInt(obj: JSONObject, key: String): Int {
    // opt gives null for a missing key, and JSONObject.NULL is neither Number nor String, so both
    // yield 0; the number 12.7 and the string "12.9" both truncate to 12.
    val raw = obj.opt(key)
    return when (raw) {
        is Number -> raw.toInt()
        is String -> raw.toDoubleOrNull()?.toInt() ?: 0
        else -> 0
    }
}

/** Trimmed string field; a missing field or explicit JSON null becomes "". */
private fun textOrEmpty(obj: JSONObject, key: String): String =
    if (obj.isNull(key)) "" else obj.optString(key, "").trim()

/** Latitude/longitude; null when missing, JSON null or exactly 0. */
private fun coordinate(obj: JSONObject, key: String): Double? =
    if (obj.isNull(key)) null else jsonDouble(obj, key).takeIf { it != 0.0 }

/**
 * Int and text fields never throw on odd values, so a sparse row becomes zeros and empty strings;
 * only a non-object entry in item_list makes getJSONObject throw.
 */
fun parseDelivery(obj: JSONObject): Delivery {
    val itemsArray = obj.optJSONArray("item_list")
    val items = mutableListOf<DeliveryItem>()
    // The bound is 0 when item_list is missing, so the non-null assertion below is only reached
    // with an array present.
    for (j in 0 until (itemsArray?.length() ?: 0)) {
        val itemObj = itemsArray!!.getJSONObject(j)
        items.add(DeliveryItem(
            productId = jsonInt(itemObj, "product_id"),
            name = textOrEmpty(itemObj, "name"),
            sku = textOrEmpty(itemObj, "sku"),
            quantity = jsonInt(itemObj, "quantity"),
            price = jsonDouble(itemObj, "price")
        ))
    }
    // A stored 0 counts as no location, so a row with 0.0 and -84.1 ends up with neither
    // coordinate after the pairing below.
    val latitude = coordinate(obj, "latitude")
    val longitude = coordinate(obj, "longitude")
    return Delivery(
        id = jsonInt(obj, "id"),
        createdAt = textOrEmpty(obj, "created_at"),
        assignedAt = textOrEmpty(obj, "assigned_at"),
        clientId = jsonInt(obj, "client_id"),
        clientName = textOrEmpty(obj, "client_name"),
        clientPhone = textOrEmpty(obj, "client_phone"),
        clientAddress = textOrEmpty(obj, "client_address"),
        // The coordinates travel as a pair: a row with only one of them is
        // treated as having no usable location rather than a half-truth.
        latitude = latitude.takeIf { longitude != null },
        longitude = longitude.takeIf { latitude != null },
        isTax = jsonInt(obj, "is_tax"),
        clientLegalId = textOrEmpty(obj, "client_legal_id"),
        subtotal = jsonDouble(obj, "subtotal"),
        taxRate = jsonDouble(obj, "tax_rate"),
        taxAmount = jsonDouble(obj, "tax_amount"),
        total = jsonDouble(obj, "total"),
        notes = textOrEmpty(obj, "notes"),
        items = items
    )
}

/**
 * A reply without an orders array gives an empty list, the same as having no assignments.
 */
fun parseDeliveries(json: JSONObject): List<Delivery> {
    val array = json.optJSONArray("orders") ?: return emptyList()
    val deliveries = mutableListOf<Delivery>()
    // createdAt is compared as plain text, so rows with an empty createdAt come first; two orders
    // with equal createdAt and ids 7 and 3 come out as 3, then 7.
    for (i in 0 until array.length()) {
        deliveries.add(parseDelivery(array.getJSONObject(i)))
    }
    // Oldest first, ties broken by id.
    return deliveries.sortedWith(compareBy(Delivery::createdAt, Delivery::id))
}

/**
 * The `complete_delivery.php` request body. payment_type is only sent for a
 * delivered outcome, reason only for a failed one; [location] falls back to
 * 0/0 when no fix is available.
 */
fun completeDeliveryBody(
    deliveryId: Int,
    outcome: String,
    paymentType: String?,
    reason: String?,
    location: Pair<Double, Double>?
): JSONObject {
    // Example: FAILED with reason "closed" and no fix sends delivery_id, outcome, reason, and
    // latitude and longitude of 0.0.
    val body = JSONObject()
        .put("delivery_id", deliveryId)
        .put("outcome", outcome)
    // org.json removes a key put with a null value, so a null payment type or reason leaves that
    // field out; any other outcome string sends neither.
    if (outcome == OUTCOME_DELIVERED) body.put("payment_type", paymentType)
    if (outcome == OUTCOME_FAILED) body.put("reason", reason)
    return body
        .put("latitude", location?.first ?: 0.0)
        .put("longitude", location?.second ?: 0.0)
}

/**
 * The local sale snapshot for a completed delivery, as (sale, items) ready
 * to hand to the local store.
 */
fun deliveryReceipt(
    delivery: Delivery,
    orderId: Int?,
    paymentType: String,
    createdAt: String,
    driverId: Int,
    userType: String,
    headerLines: String?
): Pair<PendingSale, List<PendingSaleItem>> {
    // Example: isTax 0 with taxRate 0.13 still stores isTax 1, and a lower-case "credito" does not
    // match, so it is stored as EFECTIVO.
    val sale = PendingSale(
        client_id = delivery.clientId,
        total = delivery.total,
        latitude = null,
        longitude = null,
        created_at = createdAt,
        synced = true,
        driver_id = driverId,
        client_name = delivery.clientName,
        // Taxed when the order is flagged as taxed or carries a tax rate.
        is_tax = if (delivery.isTax == 1 || delivery.taxRate > 0) 1 else 0,
        subtotal = delivery.subtotal,
        tax_rate = delivery.taxRate,
        tax_amount = delivery.taxAmount,
        // Unknown payment types fall back to cash.
        payment_type = if (paymentType == "CREDITO") "CREDITO" else "EFECTIVO",
        order_id = orderId,
        user_type = userType,
        header_lines = headerLines
    )
    val items = delivery.items.map {
        PendingSaleItem(
            sale_id = 0,
            product_id = it.productId,
            quantity = it.quantity,
            price = it.price,
            name = it.name
        )
    }
    return sale to items
}

/**
 * Fetches the driver's assigned deliveries. Returns the parsed list (or null
 * on failure) together with a human-readable error message.
 */
suspend fun loadDeliveries(context: Context): Pair<List<Delivery>?, String> = withContext(Dispatchers.IO) {
    // Success needs HTTP 200, a parsed body and success true. Any reply with a body supplies its
    // own message or the default text; only a missing body gives the connection error.
    val response = ApiHelper.makeGetRequest(context, "get_assigned_orders.php")
    val json = response.json
    if (response.statusCode == 200 && json != null && json.optBoolean("success", false)) {
        Pair(parseDeliveries(json), "")
    } else {
        Pair(null, json?.optString("message", "Error al cargar las entregas") ?: "Error de conexión")
    }
}

/**
 * Marks a delivery as delivered or not-delivered with a single call, sending
 * the current device location (0/0 when no fix can be obtained). On a
 * confirmed DELIVERED outcome the sale snapshot is saved locally and its id
 * returned in [DeliveryResult.Done].
 */
suspend fun completeDelivery(
    context: Context,
    delivery: Delivery,
    outcome: String,
    paymentType: String?,
    reason: String?
): DeliveryResult {
    return withContext(Dispatchers.IO) {
        // Waits up to 15000 ms for a fix; a null location is still sent as 0/0, so the server
        // always receives coordinates.
        val location = getCurrentLocation(context, timeoutMillis = 15000)
        val response = ApiHelper.makePostRequest(
            context,
            "complete_delivery.php",
            completeDeliveryBody(delivery.id, outcome, paymentType, reason, location)
        )
        val json = response.json
        // A blank or missing message becomes null so each branch below can fall back to its own
        // fixed text.
        val serverMessage = json?.optString("message", "")?.takeIf { it.isNotBlank() }

        when {
            // 409: the order was cancelled or changed while this screen was
            // open; nothing is saved locally.
            response.statusCode == 409 -> DeliveryResult.Changed(
                serverMessage ?: "La entrega fue cancelada o cambiada por el distribuidor."
            )
            // No usable HTTP response (timeout, offline, malformed body).
            response.statusCode == -1 -> DeliveryResult.Error(
                "No se recibió respuesta del servidor. Revise la conexión y toque de nuevo; es seguro reintentar."
            )
            // The 409 and -1 checks must come before this catch-all. Once it is passed, json is
            // known to be non-null for the branches after it.
            response.statusCode != 200 || json == null || !json.optBoolean("success", false) ->
                DeliveryResult.Error(serverMessage ?: "Error del servidor (${response.statusCode}).")
            // Every outcome other than DELIVERED stops here with no receipt, so a FAILED report
            // never writes a local sale.
            outcome != OUTCOME_DELIVERED ->
                DeliveryResult.Done(serverMessage ?: "Entrega marcada como no entregada.", receiptSaleId = null)
            else -> {
                // The payment type prefers what the server recorded over the
                // driver's local choice.
                val serverOrderId = if (json.isNull("order_id")) null
                    else jsonInt(json, "order_id").takeIf { it > 0 }
                // Above, a JSON null, zero or negative order_id leaves serverOrderId null. Any
                // payment_type in the reply wins, and deliveryReceipt then maps everything except
                // CREDITO to EFECTIVO.
                val confirmedPaymentType = if (json.isNull("payment_type")) {
                    paymentType
                } else {
                    json.optString("payment_type", paymentType)
                }
                val userType = SessionManager.getUserType(context)
                // createdAt is taken from the device clock at this moment, in the device's default
                // locale, not from the server.
                val (sale, saleItems) = deliveryReceipt(
                    delivery = delivery,
                    orderId = serverOrderId,
                    paymentType = confirmedPaymentType ?: "EFECTIVO",
                    createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
                    driverId = SessionManager.getDriverId(context),
                    userType = userType,
                    // Business header captured at sale time.
                    headerLines = receiptHeaderLinesFor(
                        userType,
                        SessionManager.getBusiness(context)
                    )
                )
                // The local save runs only after the server has confirmed success, and its id goes
                // back to the caller as receiptSaleId.
                val receiptId = saveDeliveredOrder(context, sale, saleItems)
                DeliveryResult.Done(serverMessage ?: "Entrega registrada.", receiptSaleId = receiptId)
            }
        }
    }
}
