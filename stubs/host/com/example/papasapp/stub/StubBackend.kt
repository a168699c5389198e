/*
 * Stand-in for the app's JSON backend, for tests and the start: a JDK HttpServer on 127.0.0.1
 * that keeps its state in memory, checks the bearer token of every call but the login, and answers
 * from what it stored. This file serves the login, the client/tier-price/inventory downloads, the
 * invoice upload, the credit orders and marking them paid; each area adds its endpoints in its own
 * <Area>Routes.kt. Seeded with a user of each type, clients with tier prices and a truck inventory.
 */
package com.example.papasapp.stub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class StubUser(val id: Int, val username: String, val password: String, val name: String, val userType: String, val token: String)

class StubRequest(val method: String, val user: StubUser, val body: String, val query: Map<String, String>) {
    fun json(): JSONObject = JSONObject(body)
    fun array(): JSONArray = JSONArray(body)
}

class StubReply(val status: Int, val body: String)

fun reply(status: Int, json: JSONObject): StubReply = StubReply(status, json.toString())

fun refuse(status: Int, message: String): StubReply =
    reply(status, JSONObject().put("success", false).put("message", message))

fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

/** port 0 takes a free port. */
class StubBackend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = mutableMapOf<String, (StubRequest) -> StubReply>()

    /** endpoint -> status to answer once, e.g. 401, 426 or 500. */
    val forced: MutableMap<String, Int> = mutableMapOf()
    /** Every call received, as "METHOD endpoint", in order. */
    val calls: MutableList<String> = mutableListOf()

    val users = mutableListOf(
        StubUser(7, "chofer", "1234", "Carlos Chofer", "GARI_DRIVER", "tok-chofer"),
        StubUser(8, "dist", "1234", "Diana Distribuidora", "DIST_DRIVER", "tok-dist"),
        StubUser(9, "repartidor", "1234", "Rita Repartidora", "DELIVERY", "tok-repartidor")
    )
    /** Rows as the downloads send them, each with the owner's "driver_id". */
    val clients = mutableListOf(
        client(7, 101, "Pulpería La Esquina", 1, 1, "Mayorista"),
        client(7, 102, "Soda María", 0, null, null),
        client(8, 201, "Minisúper El Sol", 1, null, null)
    )
    val tierPrices = mutableListOf(JSONObject().put("tier_id", 1).put("product_id", 1).put("amount", 900.0))
    /** driver id -> truck inventory rows. */
    val inventory = mutableMapOf(
        7 to mutableListOf(stock(1, 1, "Papas Clásicas 100g", "PC100", 1000.0, 20), stock(2, 2, "Papas Picantes 100g", "PP100", 1200.0, 10)),
        8 to mutableListOf(stock(3, 1, "Papas Clásicas 100g", "PC100", 1000.0, 15))
    )
    var taxRate = 13.0
    /** Saved invoices and orders: id, driver_id, client_id, client_name, payment_type, totals, is_paid, paid_at, created_at, items. */
    val orders = mutableListOf<JSONObject>()
    private var nextOrderId = 5000
    /** The areas' state, served by the *Routes.kt files: the master catalogue (id, name, sku, price), */
    val masterProducts = mutableListOf<JSONObject>()
    /** saved exchanges (id, driver_id, client_id, client_name, created_at, returned_items, given_items), */
    val exchanges = mutableListOf<JSONObject>()
    /** the delivery orders and the open tills. */
    val deliveries = DeliveryOrders()
    val till = TillStore()

    init {
        route("driver_login.php", ::login)
        route("get_clients.php") { r ->
            val own = clients.filter { it.getInt("driver_id") == r.user.id }
            reply(200, JSONObject().put("success", true).put("clients", JSONArray(own))
                .put("tier_prices", JSONArray(tierPrices)))
        }
        route("get_driver_inventory.php") { r ->
            reply(200, JSONObject().put("success", true).put("tax_rate", taxRate)
                .put("inventory", JSONArray(inventory[r.user.id].orEmpty())))
        }
        route("save_invoice.php", ::saveInvoices)
        route("get_credit_orders.php") { r ->
            val open = orders.filter { it.getInt("driver_id") == r.user.id && it.getString("payment_type") == "CREDITO" && !it.getBoolean("is_paid") }
            reply(200, JSONObject().put("success", true).put("orders", JSONArray(open)))
        }
        route("mark_order_paid.php") { r ->
            val id = r.json().optInt("order_id")
            val order = orders.firstOrNull { it.getInt("id") == id && it.getInt("driver_id") == r.user.id }
                ?: return@route refuse(404, "Pedido no encontrado.")
            val already = order.getBoolean("is_paid")
            if (!already) order.put("is_paid", true).put("paid_at", now())
            reply(200, JSONObject().put("success", true).put("already_paid", already).put("paid_at", order.getString("paid_at")))
        }
        // areas
        installDelivery(this)
        installCambios(this)
        installTill(this)
    }

    fun route(endpoint: String, handler: (StubRequest) -> StubReply) {
        routes[endpoint] = handler
    }

    fun newOrderId(): Int = synchronized(this) { nextOrderId++ }

    /** Lowers the driver's truck row of each line's product_id by the line's quantity. */
    fun takeFromTruck(driverId: Int, lines: List<JSONObject>) = lines.forEach { line ->
        val row = inventory[driverId].orEmpty().firstOrNull { it.getInt("product_id") == line.getInt("product_id") }
        row?.put("quantity", row.getInt("quantity") - line.getInt("quantity"))?.put("updated_at", now())
    }

    /** Starts serving and returns the root URL the app's ApiHelper.SERVER_ROOT should hold. */
    fun start(): String {
        server.createContext("/") { ex ->
            val endpoint = ex.requestURI.path.substringAfterLast('/')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = users.firstOrNull { it.token == token }
            val handler = routes[endpoint]
            val result = synchronized(this) {
                calls.add("${ex.requestMethod} $endpoint")
                val status = forced.remove(endpoint)
                when {
                    status != null -> refuse(status, "Respuesta forzada $status")
                    handler == null -> refuse(404, "No existe $endpoint")
                    endpoint == "driver_login.php" -> handler(StubRequest(ex.requestMethod, users[0], body, query))
                    user == null -> refuse(401, "Token inválido")
                    else -> try {
                        handler(StubRequest(ex.requestMethod, user, body, query))
                    } catch (e: Exception) {
                        refuse(400, "Datos inválidos: ${e.message}")
                    }
                }
            }
            val bytes = result.body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            ex.sendResponseHeaders(result.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() = server.stop(0)

    private fun login(r: StubRequest): StubReply {
        val body = r.json()
        val user = users.firstOrNull { it.username == body.optString("username") && it.password == body.optString("password") }
            ?: return refuse(401, "Usuario o contraseña incorrectos.")
        val json = JSONObject().put("success", true).put("driver_id", user.id).put("name", user.name)
            .put("token", user.token).put("user_type", user.userType).put("api_base", "api/")
        if (user.userType != "GARI_DRIVER") {
            json.put("business", JSONObject().put("name", "Distribuidora ${user.name}").put("legal_id", "3101000000")
                .put("phone", "22223333").put("address", "San José"))
        }
        return reply(200, json)
    }

    /**
     * Stores each invoice as an order, lowers the driver's truck inventory by its lines and confirms
     * it with its local_id; unknown clients are refused.
     */
    private fun saveInvoices(r: StubRequest): StubReply {
        val invoices = r.array()
        val confirmed = JSONArray()
        for (i in 0 until invoices.length()) {
            val inv = invoices.getJSONObject(i)
            val client = clients.firstOrNull { it.getInt("id") == inv.getInt("client_id") } ?: continue
            val items = inv.getJSONArray("items")
            val subtotal = (0 until items.length()).sumOf { items.getJSONObject(it).let { l -> l.getDouble("price") * l.getInt("quantity") } }
            val total = inv.getDouble("total")
            val id = newOrderId()
            takeFromTruck(r.user.id, (0 until items.length()).map { items.getJSONObject(it) })
            orders.add(JSONObject().put("id", id).put("driver_id", r.user.id).put("client_id", client.getInt("id"))
                .put("client_name", client.getString("name")).put("payment_type", inv.getString("payment_type"))
                .put("subtotal", subtotal).put("tax_amount", total - subtotal)
                .put("tax_rate", if (total > subtotal) taxRate else 0.0).put("total", total)
                .put("is_paid", false).put("created_at", now()).put("items", items)
                .put("latitude", inv.opt("latitude")).put("longitude", inv.opt("longitude")))
            confirmed.put(JSONObject().put("local_id", inv.getInt("local_id")).put("order_id", id))
        }
        return reply(200, JSONObject().put("success", true).put("orders", confirmed))
    }

    private companion object {
        fun client(driverId: Int, id: Int, name: String, isTax: Int, tierId: Int?, tierName: String?): JSONObject =
            JSONObject().put("driver_id", driverId).put("id", id).put("name", name).put("address", "Barrio Centro")
                .put("phone", "8888${id}").put("email", "").put("is_tax", isTax)
                .put("price_tier_id", tierId ?: JSONObject.NULL).put("price_tier_name", tierName ?: JSONObject.NULL)
                .put("latitude", JSONObject.NULL).put("longitude", JSONObject.NULL)

        fun stock(assignmentId: Int, productId: Int, name: String, sku: String, price: Double, quantity: Int): JSONObject =
            JSONObject().put("assignment_id", assignmentId).put("product_id", productId).put("name", name).put("sku", sku)
                .put("price", price).put("quantity", quantity).put("updated_at", now()).put("image", "")
    }
}
