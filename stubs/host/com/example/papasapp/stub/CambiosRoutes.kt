// Stand-in of the backend's endpoints get_master_products.php and create_exchange.php (product exchanges).
package com.example.papasapp.stub

import org.json.JSONArray
import org.json.JSONObject

private fun product(id: Int, name: String, sku: String, price: Double): JSONObject =
    JSONObject().put("id", id).put("name", name).put("sku", sku).put("price", price)

fun installCambios(b: StubBackend) {
    b.masterProducts.addAll(listOf(
        product(1, "Papas Clásicas 100g", "PC100", 1000.0),
        product(2, "Papas Picantes 100g", "PP100", 1200.0),
        product(3, "Papas Limón 100g", "PL100", 1100.0),
        product(4, "Plátano Tostado 80g", "PT80", 900.0)
    ))
    b.route("get_master_products.php") {
        reply(200, JSONObject().put("success", true).put("products", JSONArray(b.masterProducts)))
    }
    // Body: client_id, returned_items and given_items, each line product_id + quantity. The given
    // lines leave the driver's truck inventory; the returned ones are only recorded.
    b.route("create_exchange.php") { r ->
        val body = r.json()
        val client = b.clients.firstOrNull { it.getInt("id") == body.getInt("client_id") && it.getInt("driver_id") == r.user.id }
            ?: return@route refuse(404, "Cliente no encontrado.")
        val returned = body.getJSONArray("returned_items")
        val given = body.getJSONArray("given_items")
        if (returned.length() == 0 || given.length() == 0) return@route refuse(400, "El cambio necesita productos devueltos y entregados.")
        for (i in 0 until returned.length()) {
            val line = returned.getJSONObject(i)
            if (b.masterProducts.none { it.getInt("id") == line.getInt("product_id") } || line.getInt("quantity") <= 0) {
                return@route refuse(400, "Producto devuelto inválido: ${line.getInt("product_id")}.")
            }
        }
        val truck = b.inventory[r.user.id].orEmpty()
        val lines = (0 until given.length()).map { given.getJSONObject(it) }
        for (line in lines) {
            val row = truck.firstOrNull { it.getInt("product_id") == line.getInt("product_id") }
            val stock = row?.getInt("quantity") ?: 0
            if (line.getInt("quantity") <= 0 || line.getInt("quantity") > stock) {
                return@route refuse(409, "Inventario insuficiente de ${row?.getString("name") ?: "producto ${line.getInt("product_id")}"} (disponible: $stock).")
            }
        }
        b.takeFromTruck(r.user.id, lines)
        val id = b.exchanges.size + 1
        b.exchanges.add(JSONObject().put("id", id).put("driver_id", r.user.id).put("client_id", client.getInt("id"))
            .put("client_name", client.getString("name")).put("created_at", now())
            .put("returned_items", returned).put("given_items", given))
        reply(200, JSONObject().put("success", true).put("exchange_id", id).put("message", "Cambio #$id registrado."))
    }
}
