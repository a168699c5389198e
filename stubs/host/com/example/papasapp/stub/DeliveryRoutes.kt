// Stand-in of the backend's endpoints get_assigned_orders.php, complete_delivery.php.
package com.example.papasapp.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * The delivery orders of one backend, as get_assigned_orders.php sends them, plus "driver_id" and
 * "status" (ASSIGNED until completed; DELIVERED or FAILED after; anything else means the
 * distributor cancelled or changed it, and complete_delivery.php answers 409).
 */
class DeliveryOrders {
    val orders = mutableListOf<JSONObject>()
    private var nextId = 900

    fun add(driverId: Int, createdAt: String, clientId: Int, clientName: String, isTax: Int, taxRate: Double,
            lat: Double?, lon: Double?, notes: String, vararg items: JSONObject): JSONObject {
        val subtotal = items.sumOf { it.getDouble("price") * it.getInt("quantity") }
        val tax = if (isTax == 1) Math.round(subtotal * taxRate) / 100.0 else 0.0
        val order = JSONObject().put("id", nextId++).put("driver_id", driverId).put("status", "ASSIGNED")
            .put("created_at", createdAt).put("assigned_at", createdAt).put("client_id", clientId)
            .put("client_name", clientName).put("client_phone", "8800$clientId").put("client_address", "Barrio Centro, casa $clientId")
            .put("latitude", lat ?: JSONObject.NULL).put("longitude", lon ?: JSONObject.NULL)
            .put("is_tax", isTax).put("client_legal_id", "1-0${clientId}-0000").put("tax_rate", if (isTax == 1) taxRate else 0.0)
            .put("subtotal", subtotal).put("tax_amount", tax).put("total", subtotal + tax).put("notes", notes)
            .put("item_list", JSONArray(items.toList()))
        orders.add(order)
        return order
    }

    /** The distributor cancels or edits the order after the driver loaded it. */
    fun changeByDistributor(id: Int) {
        orders.first { it.getInt("id") == id }.put("status", "CHANGED")
    }

    fun byId(id: Int): JSONObject = orders.first { it.getInt("id") == id }
}

private fun line(productId: Int, name: String, sku: String, quantity: Int, price: Double): JSONObject =
    JSONObject().put("product_id", productId).put("name", name).put("sku", sku).put("quantity", quantity).put("price", price)

fun installDelivery(b: StubBackend) {
    val state = b.deliveries
    // Seeded for "repartidor" (id 9), stored out of date order.
    state.add(9, "2024-05-02 09:30:00", 301, "Abastecedor Los Pinos", 1, 13.0, 9.93, -84.08, "Entregar por la puerta lateral",
        line(1, "Papas Clásicas 100g", "PC100", 10, 1000.0), line(2, "Papas Picantes 100g", "PP100", 5, 1200.0))
    state.add(9, "2024-05-01 15:00:00", 302, "Bar El Rancho", 0, 0.0, null, null, "",
        line(1, "Papas Clásicas 100g", "PC100", 3, 1000.0))
    state.add(9, "2024-05-03 08:00:00", 303, "Pulpería San Rafael", 1, 13.0, null, null, "",
        line(2, "Papas Picantes 100g", "PP100", 2, 1200.0))

    b.route("get_assigned_orders.php") { r ->
        val own = state.orders.filter { it.getInt("driver_id") == r.user.id && it.getString("status") == "ASSIGNED" }
        reply(200, JSONObject().put("success", true).put("orders", JSONArray(own)))
    }

    b.route("complete_delivery.php") { r ->
        val body = r.json()
        val order = state.orders.firstOrNull { it.getInt("id") == body.optInt("delivery_id") && it.getInt("driver_id") == r.user.id }
            ?: return@route refuse(404, "Entrega no encontrada.")
        if (order.getString("status") != "ASSIGNED") {
            return@route refuse(409, "El distribuidor canceló o cambió este pedido.")
        }
        val location = JSONObject().put("latitude", body.optDouble("latitude", 0.0)).put("longitude", body.optDouble("longitude", 0.0))
        when (body.optString("outcome")) {
            "DELIVERED" -> {
                val payment = body.optString("payment_type")
                if (payment != "EFECTIVO" && payment != "CREDITO") return@route refuse(400, "Tipo de pago inválido.")
                val orderId = b.newOrderId()
                order.put("status", "DELIVERED").put("order_id", orderId).put("payment_type", payment).put("completed_at", now()).put("location", location)
                b.orders.add(JSONObject().put("id", orderId).put("driver_id", r.user.id).put("client_id", order.getInt("client_id"))
                    .put("client_name", order.getString("client_name")).put("payment_type", payment)
                    .put("subtotal", order.getDouble("subtotal")).put("tax_amount", order.getDouble("tax_amount"))
                    .put("tax_rate", order.getDouble("tax_rate")).put("total", order.getDouble("total"))
                    .put("is_paid", false).put("created_at", now()).put("items", order.getJSONArray("item_list")))
                reply(200, JSONObject().put("success", true).put("message", "Entrega registrada.")
                    .put("order_id", orderId).put("payment_type", payment))
            }
            "FAILED" -> {
                val reason = body.optString("reason").trim()
                if (reason.isEmpty()) return@route refuse(400, "Indique la razón.")
                order.put("status", "FAILED").put("reason", reason).put("completed_at", now()).put("location", location)
                reply(200, JSONObject().put("success", true).put("message", "Pedido #${order.getInt("id")} cancelado: $reason"))
            }
            else -> refuse(400, "Resultado inválido.")
        }
    }
}
