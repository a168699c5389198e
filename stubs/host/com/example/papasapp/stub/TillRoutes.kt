// Stand-in of the backend's till endpoints get_open_till.php and close_till.php.
package com.example.papasapp.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * One driver's open till: its start and the returns and exchanges recorded in it. Its sales and
 * collections are the backend's orders of that driver created (or paid) since the start; the
 * exchanges saved through create_exchange.php since the start follow the recorded ones.
 */
class StubTill(val driverId: Int, var periodStart: String) {
    val returns = mutableListOf<JSONObject>()
    val exchanges = mutableListOf<JSONObject>()
}

/** driver id -> open till (no entry: no open till, a close answers 409); closures in order. */
class TillStore {
    val open = mutableMapOf<Int, StubTill>()
    val closures = mutableListOf<JSONObject>()
}

fun installTill(b: StubBackend) {
    val store = b.till
    // Tills opened an hour ago, each with a return and an exchange already recorded.
    val start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - 3_600_000))
    for ((driverId, client) in listOf(7 to "Soda María", 8 to "Minisúper El Sol")) {
        store.open[driverId] = StubTill(driverId, start).apply {
            returns.add(JSONObject().put("id", driverId * 10 + 1).put("created_at", start).put("order_id", JSONObject.NULL)
                .put("status", "APROBADA").put("client_name", client).put("total_value", 2000.0))
            exchanges.add(JSONObject().put("id", driverId * 10 + 2).put("created_at", start).put("client_name", client)
                .put("returned", "2 x Papas Clásicas 100g").put("given", "2 x Papas Picantes 100g"))
        }
    }

    b.route("get_open_till.php") { r ->
        val till = store.open[r.user.id]
            ?: return@route reply(200, JSONObject().put("status", "success").put("data", JSONObject.NULL)
                .put("message", "No hay caja abierta."))
        reply(200, JSONObject().put("status", "success").put("data", tillData(b, till)))
    }

    b.route("close_till.php") { r ->
        val body = r.json()
        val till = store.open[r.user.id] ?: return@route refuse(409, "La caja ya fue cerrada.")
        val truck = body.optString("truck_number").trim()
        if (truck.isEmpty()) return@route refuse(400, "Falta el número de camión.")
        val totals = tillData(b, till).getJSONObject("totals")
        val cashed = totals.getDouble("total_sales") + totals.getDouble("total_collections")
        val closure = JSONObject().put("closure_id", store.closures.size + 1).put("driver_id", r.user.id)
            .put("truck_number", truck).put("closure_date", body.getString("closure_date"))
            .put("items", body.getJSONArray("items")).put("period_start", till.periodStart)
            .put("total_sales", cashed).put("total_returns", totals.getDouble("total_returns"))
            .put("grand_total", totals.getDouble("grand_total"))
        store.closures.add(closure)
        store.open.remove(r.user.id)
        reply(200, JSONObject(closure.toString()).put("success", true).put("message", "Caja cerrada."))
    }
}

/** The open till as get_open_till.php sends it: the rows of each kind and the server's totals. */
private fun tillData(b: StubBackend, till: StubTill): JSONObject {
    val own = b.orders.filter { it.getInt("driver_id") == till.driverId }
    val sales = own.filter { it.getString("created_at") >= till.periodStart }
    val collections = own.filter {
        it.getString("payment_type") == "CREDITO" && it.optBoolean("is_paid") && it.optString("paid_at") >= till.periodStart
    }
    val cashSales = sales.filter { it.getString("payment_type") != "CREDITO" }.sumOf { it.getDouble("total") }
    val creditPending = sales.filter { it.getString("payment_type") == "CREDITO" && !it.optBoolean("is_paid") }
        .sumOf { it.getDouble("total") }
    val collected = collections.sumOf { it.getDouble("total") }
    val returned = till.returns.sumOf { it.getDouble("total_value") }
    fun lines(items: JSONArray): String = (0 until items.length()).map { items.getJSONObject(it) }.joinToString(", ") { line ->
        val product = b.masterProducts.firstOrNull { it.getInt("id") == line.getInt("product_id") }
        "${line.getInt("quantity")} x ${product?.getString("name") ?: "Producto #${line.getInt("product_id")}"}"
    }
    val exchanges = till.exchanges + b.exchanges.filter { it.getInt("driver_id") == till.driverId && it.getString("created_at") >= till.periodStart }
        .map {
            JSONObject().put("id", it.getInt("id")).put("created_at", it.getString("created_at")).put("client_name", it.getString("client_name"))
                .put("returned", lines(it.getJSONArray("returned_items"))).put("given", lines(it.getJSONArray("given_items")))
        }
    return JSONObject().put("period_start", till.periodStart)
        .put("sales", JSONArray(sales.map {
            JSONObject().put("id", it.getInt("id")).put("created_at", it.getString("created_at"))
                .put("total", it.getDouble("total")).put("client_name", it.getString("client_name"))
                .put("payment_type", it.getString("payment_type")).put("paid_at", it.opt("paid_at") ?: JSONObject.NULL)
        }))
        .put("collections", JSONArray(collections.map {
            JSONObject().put("id", it.getInt("id")).put("created_at", it.getString("created_at"))
                .put("paid_at", it.getString("paid_at")).put("total", it.getDouble("total"))
                .put("client_name", it.getString("client_name"))
        }))
        .put("returns", JSONArray(till.returns))
        .put("exchanges", JSONArray(exchanges))
        .put("totals", JSONObject().put("sales_count", sales.size).put("returns_count", till.returns.size)
            .put("collections_count", collections.size).put("total_sales", cashSales)
            .put("total_collections", collected).put("credit_pending", creditPending)
            .put("total_returns", returned).put("grand_total", cashSales + collected - returned))
}
