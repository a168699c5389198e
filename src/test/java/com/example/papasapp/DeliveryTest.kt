/*
 * Covers the delivery driver's deliveries flow. UI tests run the Compose screens under Robolectric
 * against the test backend: they log in, open the list, open one order's detail, then confirm,
 * cancel or retry it. Other tests call parseDeliveries, parseDelivery, completeDeliveryBody,
 * deliveryReceipt and completeDelivery directly. Each test steers the server with forced status
 * codes, a route override, a stop and restart, or edits to its order JSON. It then checks both the
 * screen and the local pending_sales table, read through dao and salesCount.
 */
package com.example.papasapp

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.example.papasapp.stub.StubBackend
import com.example.papasapp.stub.reply
import com.sunmi.peripheral.printer.SunmiPrinterStub
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeliveryTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use resolves the database again through AppDatabase.getDatabase instead of
     * holding a DAO.
     */
    private val dao get() = AppDatabase.getDatabase(context).pendingSaleDao()

    /**
     * Counts rows with raw SQL, bypassing the DAO, to prove that a failed or cancelled outcome
     * stored no sale; COUNT(*) always yields one row, so moveToFirst succeeds and use closes the
     * cursor.
     */
    private fun salesCount(): Int = AppDatabase.getDatabase(context).openHelper.readableDatabase
        .query("SELECT COUNT(*) FROM pending_sales").use { it.moveToFirst(); it.getInt(0) }

    /**
     * Returns the node's y offset in root coordinates, so a smaller value means higher on screen;
     * fails if the text matches no node or several.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * Requires both the text and a click action, so a non-clickable label with the same text is
     * not picked up.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    private fun openDeliveries() {
        login("repartidor")
        open("Entregas")
    }

    /**
     * Scrolls to the row before clicking because it may be off screen, then waits for the detail's
     * "Productos" heading before the caller continues.
     */
    private fun openDelivery(client: String) {
        openDeliveries()
        waitForText(client)
        compose.onNodeWithText(client).performScrollTo().performClick()
        waitForText("Productos")
    }

    @Test
    fun listIsOldestFirstWithErrorRefreshAndEmptyStates() {
        // The first list load answers 500, so the error text must appear before the refresh icon
        // loads the real list.
        backend.forced["get_assigned_orders.php"] = 500
        openDeliveries()
        waitForText("Respuesta forzada 500")
        compose.onNodeWithText("↻").performClick()
        waitForText("Pulpería San Rafael")
        // Expected oldest first: Bar El Rancho above Abastecedor Los Pinos above Pulpería San
        // Rafael.
        assertTrue(top("Bar El Rancho") < top("Abastecedor Los Pinos"))
        assertTrue(top("Abastecedor Los Pinos") < top("Pulpería San Rafael"))
        compose.onNodeWithText("2 artículo(s)").assertExists()
        // Marks every order cancelled on the server and then pulls to refresh with an 800-pixel
        // swipe from a row's centre; the reloaded list must show the empty state.
        backend.deliveries.orders.forEach { it.put("status", "CANCELLED") }
        compose.onNodeWithText("Bar El Rancho").performTouchInput { swipeDown(startY = centerY, endY = centerY + 800f) }
        waitForText("Sin entregas pendientes")
    }

    @Test
    fun detailShowsTheOrderAndStartsCallAndMap() {
        openDelivery("Abastecedor Los Pinos")
        listOf("Cédula: 1-0301-0000", "📍 Barrio Centro, casa 301", "📞 8800301", "Notas: Entregar por la puerta lateral",
            "10 x Papas Clásicas 100g", "5 x Papas Picantes 100g", "₡16000.00", "IVA (13%):", "₡2080.00", "₡18080.00")
            .forEach { compose.onNodeWithText(it).assertExists() }
        val activity = shadowOf(compose.activity)
        // Clears already recorded intents so nextStartedActivity returns the ones fired by the
        // clicks below.
        activity.clearNextStartedActivities()
        compose.onNodeWithText("📞 Llamar").performClick()
        activity.nextStartedActivity.let {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is involved.
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:8800301", it.dataString)
        }
        compose.onNodeWithText("📍 Ver mapa").performClick()
        // The map intent's query carries the order's latitude and longitude.
        assertTrue(activity.nextStartedActivity.dataString!!.endsWith("query=9.93,-84.08"))
        // With activity checking on, Robolectric throws ActivityNotFoundException when no
        // installed app handles an intent, so the second call attempt must end in the toast.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("📞 Llamar").performClick()
        assertEquals("No hay app de teléfono para llamar.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deliverWithCreditStoresPrintsAndLeavesTheList() {
        openDelivery("Abastecedor Los Pinos")
        compose.onNodeWithText("✅ Entregar").performClick()
        // Confirmar stays disabled until a payment type is picked.
        button("Confirmar").assertIsNotEnabled()
        compose.onNodeWithText("Crédito").performClick()
        button("Confirmar").assertIsEnabled().performClick()
        waitForText("✅ Entrega registrada")
        compose.onNodeWithText("Tipo de pago: Crédito", substring = true).assertExists()
        // The confirmation shows the distributor's name as its heading, and the printed text must
        // carry it too.
        compose.onNodeWithText("Distribuidora Rita Repartidora").assertExists()
        compose.onNodeWithText("Imprimir").performClick()
        val printed = SunmiPrinterStub.printedText()
        assertTrue(printed, "Distribuidora Rita Repartidora" in printed && "TOTAL: ₡18080.00" in printed)
        // Closing the receipt returns to the list, which must no longer contain the delivered
        // order.
        compose.onNodeWithText("OK").performClick()
        waitForText("Bar El Rancho")
        compose.onNodeWithText("Abastecedor Los Pinos").assertDoesNotExist()
        val order = backend.deliveries.byId(900)
        assertEquals("CREDITO", order.getString("payment_type"))
        // The local sale is looked up by the server order id, driver id 9 and user type
        // "DELIVERY"; its total and two item lines must match the detail.
        val sale = runBlocking { dao.findByOrderId(order.getInt("order_id"), 9, "DELIVERY") }!!
        assertEquals("CREDITO", sale.payment_type)
        assertEquals(18080.0, sale.total, 0.001)
        assertEquals(2, runBlocking { dao.getItemsForSale(sale.id) }.size)
    }

    @Test
    fun cancelNeedsAReasonThenShowsTheAnswerAndReloads() {
        openDelivery("Bar El Rancho")
        compose.onNodeWithText("✕ Cancelar pedido").performClick()
        // The button stays disabled with no reason, with "Otra razón" chosen but empty, and with
        // only spaces typed.
        button("Cancelar pedido").assertIsNotEnabled()
        compose.onNodeWithText("Otra razón").performClick()
        button("Cancelar pedido").assertIsNotEnabled()
        compose.onNodeWithText("Razón personalizada").performTextInput("   ")
        button("Cancelar pedido").assertIsNotEnabled()
        // performTextInput appends, so the field holds "   Local cerrado "; the message and the
        // stored reason must both be the trimmed "Local cerrado".
        compose.onNodeWithText("Razón personalizada").performTextInput("Local cerrado ")
        button("Cancelar pedido").performClick()
        waitForText("Pedido #901 cancelado: Local cerrado")
        compose.onNodeWithText("OK").performClick()
        waitForText("Abastecedor Los Pinos")
        compose.onNodeWithText("Bar El Rancho").assertDoesNotExist()
        assertEquals("FAILED", backend.deliveries.byId(901).getString("status"))
        assertEquals("Local cerrado", backend.deliveries.byId(901).getString("reason"))
        // A cancelled order stores no local sale.
        assertEquals(0, salesCount())
    }

    @Test
    fun noAnswerShowsRetryTextAndAChangedOrderShowsItsMessage() {
        openDelivery("Pulpería San Rafael")
        compose.onNodeWithText("✅ Entregar").performClick()
        compose.onNodeWithText("Efectivo").performClick()
        // Stopping the server makes the confirm get no answer, which must produce the message
        // saying a retry is safe.
        backend.stop()
        button("Confirmar").performClick()
        waitForText("es seguro reintentar")
        // Restarts on the same port so the app's requests reach the new instance.
        backend = StubBackend(port).also { it.start() }
        // This order is now changed by the distributor on the server, so the retry must show that
        // message and still store no sale.
        backend.deliveries.changeByDistributor(902)
        button("Confirmar").performClick()
        waitForText("El distribuidor canceló o cambió este pedido.")
        assertEquals(0, salesCount())
    }

    @Test
    fun parseDeliveriesIsLenientAndSortsOldestFirst() {
        // Ids, totals, coordinates and item fields come as strings in some entries, the client
        // name is padded, and one longitude is JSON null.
        val json = JSONObject().put("orders", JSONArray()
            .put(JSONObject().put("id", "7").put("created_at", "2024-01-02").put("latitude", 9.9).put("longitude", JSONObject.NULL)
                .put("total", "12.5").put("client_name", " Ana ")
                .put("item_list", JSONArray().put(JSONObject().put("product_id", "3").put("quantity", 2.9).put("price", "1.5"))))
            .put(JSONObject().put("id", 3).put("created_at", "2024-01-02").put("latitude", 0).put("longitude", -84.1))
            .put(JSONObject().put("id", 9).put("created_at", "2024-01-01").put("latitude", "9.9").put("longitude", "-84.1")))
        val list = parseDeliveries(json)
        // 9 has the earliest date; 3 comes before 7 on the same date even though it follows it in
        // the array.
        assertEquals(listOf(9, 3, 7), list.map { it.id })
        // String coordinates "9.9" and "-84.1" are accepted; a latitude of 0 counts as no
        // location.
        assertTrue(list[0].hasLocation)
        assertFalse(list[1].hasLocation)
        // Order 7 has latitude 9.9 but a null longitude, and its latitude must still come back
        // null.
        assertNull(list[2].latitude)
        assertEquals("Ana", list[2].clientName)
        assertEquals(12.5, list[2].total, 0.0)
        // Quantity 2.9 becomes 2, string ids and prices are parsed, and missing names default to
        // "".
        assertEquals(DeliveryItem(3, "", "", 2, 1.5), list[2].items.single())
        assertTrue(list[0].items.isEmpty())
        // A response without an "orders" key yields an empty list.
        assertTrue(parseDeliveries(JSONObject().put("success", true)).isEmpty())
    }

    @Test
    fun completeDeliveryBodyAndReceiptRules() {
        // A delivered body carries the payment type but no reason, and the location pair becomes
        // latitude and longitude.
        val delivered = completeDeliveryBody(5, OUTCOME_DELIVERED, "CREDITO", "x", 9.9 to -84.1)
        assertEquals("CREDITO", delivered.getString("payment_type"))
        assertFalse(delivered.has("reason"))
        assertEquals(-84.1, delivered.getDouble("longitude"), 0.0)
        // A failed body carries the reason and drops the payment type passed in; a null location
        // is sent as 0.0.
        val failed = completeDeliveryBody(5, OUTCOME_FAILED, "CREDITO", "Cerrado", null)
        assertEquals("Cerrado", failed.getString("reason"))
        assertFalse(failed.has("payment_type"))
        assertEquals(0.0, failed.getDouble("latitude"), 0.0)

        val delivery = parseDelivery(JSONObject().put("id", 1).put("client_id", 4).put("is_tax", 0).put("tax_rate", 13)
            .put("subtotal", 100).put("tax_amount", 13).put("total", 113)
            .put("item_list", JSONArray().put(JSONObject().put("product_id", 2).put("name", "Papas").put("quantity", 3).put("price", 10))))
        // Passes order id 77 and the lower-case "credito"; the sale must still be taxed, record
        // the cash type, be marked synced and keep order id 77.
        val (sale, items) = deliveryReceipt(delivery, 77, "credito", "2024-01-01 10:00:00", 9, "DELIVERY", null)
        assertEquals(1, sale.is_tax)
        assertEquals("EFECTIVO", sale.payment_type)
        assertEquals(77, sale.order_id)
        assertTrue(sale.synced)
        // The item's sale_id is 0 here because the sale has no row id yet.
        assertEquals(PendingSaleItem(sale_id = 0, product_id = 2, quantity = 3, price = 10.0, name = "Papas"), items.single())
    }

    @Test
    fun completeDeliveryMapsStatusesAndSavesOnlyConfirmedDeliveries() {
        login("repartidor")
        // Builds the delivery from the server's own order JSON, so no UI is needed to reach order
        // 902.
        val delivery = parseDeliveries(JSONObject().put("orders", JSONArray(backend.deliveries.orders)))
            .first { it.id == 902 }
        backend.forced["complete_delivery.php"] = 500
        val error = runBlocking { completeDelivery(context, delivery, OUTCOME_DELIVERED, "EFECTIVO", null) }
        // A 500 maps to Error and a 409 maps to Changed, each carrying the server's message.
        assertEquals(DeliveryResult.Error("Respuesta forzada 500"), error)
        backend.forced["complete_delivery.php"] = 409
        val changed = runBlocking { completeDelivery(context, delivery, OUTCOME_DELIVERED, "EFECTIVO", null) }
        assertEquals(DeliveryResult.Changed("Respuesta forzada 409"), changed)
        // Expected to succeed without the forced 409 being cleared, so each forced code applies to
        // a single request. A failed outcome gives Done with no receipt sale and stores nothing.
        val failed = runBlocking { completeDelivery(context, delivery, OUTCOME_FAILED, null, "Cerrado") }
        assertNull((failed as DeliveryResult.Done).receiptSaleId)
        assertEquals(0, salesCount())
        // The server's payment type wins over the driver's choice; order_id 0 counts as none.
        backend.route("complete_delivery.php") {
            reply(200, JSONObject().put("success", true).put("order_id", 0).put("payment_type", "CREDITO"))
        }
        val done = runBlocking { completeDelivery(context, delivery, OUTCOME_DELIVERED, "EFECTIVO", null) } as DeliveryResult.Done
        assertEquals("Entrega registrada.", done.message)
        val sale = runBlocking { dao.getSaleById(done.receiptSaleId!!) }!!
        assertEquals("CREDITO", sale.payment_type)
        assertNull(sale.order_id)
        // The stored sale takes the "DELIVERY" user type.
        assertEquals("DELIVERY", sale.user_type)
    }
}
