/*
 * Covers the sales history screen and the credit helpers markSalePaid and refreshCreditOrders.
 * sale() writes sales for driver 7 straight into Room and serverCredit adds open credit orders to
 * the backend. The UI is then driven after login("chofer") and open("Historial de ventas").
 * Assertions reread local rows through stored() and inspect backend.orders, which is always read
 * and written under a lock on backend.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sunmi.peripheral.printer.SunmiPrinterStub
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric runs these tests with a 400dp wide by 900dp tall screen configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SaleHistoryTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val dao get() = AppDatabase.getDatabase(context).pendingSaleDao()

    /** A sale of driver 7 with one line, taxed at 13%. */
    private fun sale(
        client: Int, name: String, total: Double, type: String = PAYMENT_EFECTIVO, synced: Boolean = true,
        orderId: Int? = null, paid: Boolean = false, date: String = "2026-03-01 10:00:00"
    ): Int = runBlocking {
        // Splits the total so subtotal plus tax equals it: 2260 gives 2000 plus 260. Returns the
        // generated row id as an Int.
        val id = dao.insertSale(
            PendingSale(
                client_id = client, total = total, latitude = null, longitude = null, created_at = date, synced = synced,
                driver_id = 7, client_name = name, is_tax = 1, subtotal = total / 1.13, tax_rate = 13.0,
                tax_amount = total - total / 1.13, payment_type = type, order_id = orderId, is_paid = paid
            )
        ).toInt()
        // One line of 2 units at half the total, so the line sum equals the sale total.
        dao.insertItems(listOf(PendingSaleItem(sale_id = id, product_id = 1, quantity = 2, price = total / 2, name = "Papas Clásicas 100g")))
        id
    }

    /**
     * Rereads the row on each call so assertions see updates made by the screen; a missing row
     * fails the test.
     */
    private fun stored(id: Int): PendingSale = runBlocking { dao.getSaleById(id)!! }

    /** An open credit order on the stand-in server for driver 7. */
    private fun serverCredit(id: Int, client: String, total: Double) = synchronized(backend) {
        // Each order belongs to client 101, is unpaid, untaxed and dated later than the default
        // local sale date, with one item line.
        backend.orders.add(
            JSONObject().put("id", id).put("driver_id", 7).put("client_id", 101).put("client_name", client)
                .put("payment_type", "CREDITO").put("subtotal", total).put("tax_amount", 0.0).put("tax_rate", 0.0)
                .put("total", total).put("is_paid", false).put("created_at", "2026-03-02 08:00:00")
                .put("items", JSONArray().put(JSONObject().put("product_id", 2).put("quantity", 1).put("price", total).put("name", "Papas Picantes 100g")))
        )
    }

    /**
     * Counts every match, so it passes only when none exist, even for text that could appear on
     * several nodes.
     */
    private fun absent(text: String) = compose.onAllNodesWithText(text).assertCountEquals(0)

    /**
     * Clears before typing because text input appends, so each query replaces the last one; the
     * screen must have a single text field.
     */
    private fun search(text: String) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.waitForIdle()
    }

    @Test
    fun listShowsPendingCreditTotalFilterAndAccentInsensitiveSearch() {
        login("chofer")
        // Seeds a cash sale of 300, an unpaid credit of 1000 and an older paid credit of 500.
        sale(102, "Soda María", 300.0)
        sale(101, "Pulpería La Esquina", 1000.0, PAYMENT_CREDITO, orderId = 5001)
        sale(101, "Pulpería La Esquina", 500.0, PAYMENT_CREDITO, orderId = 5002, paid = true, date = "2026-02-01 10:00:00")
        open("Historial de ventas")
        waitForText("Soda María")
        compose.onNodeWithText("Crédito pagado").assertExists()
        compose.onAllNodesWithText("₡1000.00").assertCountEquals(2) // the total card and the unpaid sale

        // The credit-only filter must hide both the cash sale and the paid credit and leave the
        // pending one.
        compose.onNodeWithText("Solo fiado").performClick()
        compose.waitForIdle()
        absent("Soda María")
        absent("Crédito pagado")
        compose.onNodeWithText("CRÉDITO PENDIENTE").assertExists()

        compose.onNodeWithText("Todas").performClick()
        // "MARIA" must find "María", so search ignores case and accents and filters out the other
        // client.
        search("MARIA")
        compose.onNodeWithText("Soda María").assertExists()
        absent("Pulpería La Esquina")
        search("nada")
        // The empty result quotes the search text.
        compose.onNodeWithText("No se encontraron ventas para \"nada\".").assertExists()
    }

    @Test
    fun searchMatchesDateOrderNumberAndStatus() {
        login("chofer")
        sale(102, "Soda María", 300.0, orderId = 1502, date = "2026-02-11 09:00:00")
        sale(101, "Pulpería La Esquina", 1000.0, PAYMENT_CREDITO, orderId = 2001, date = "2026-03-05 09:00:00")
        open("Historial de ventas")
        waitForText("Soda María")
        // An order number, a year-month date prefix, a status written without its accent, and a
        // payment type must each select only the matching sale.
        search("1502")
        compose.onNodeWithText("Soda María").assertExists()
        absent("Pulpería La Esquina")
        search("2026-03")
        compose.onNodeWithText("Pulpería La Esquina").assertExists()
        absent("Soda María")
        search("credito pendiente")
        compose.onNodeWithText("Pulpería La Esquina").assertExists()
        absent("Soda María")
        search("efectivo")
        compose.onNodeWithText("Soda María").assertExists()
        absent("Pulpería La Esquina")
    }

    @Test
    fun creditRefreshOnOpenAndOnActualizarAndItsError() {
        login("chofer")
        // The order exists before the screen opens, so it must appear from the refresh on open.
        serverCredit(6001, "Minisúper Nuevo", 750.0)
        open("Historial de ventas")
        waitForText("Minisúper Nuevo")
        compose.onNodeWithText("CRÉDITO PENDIENTE").assertExists()

        // Added after opening, so it shows only after Actualizar is pressed.
        serverCredit(6002, "Abastecedor Otro", 420.0)
        waitForText("Actualizar")
        compose.onNodeWithText("Actualizar").performClick()
        waitForText("Abastecedor Otro")

        // A failing refresh must keep the saved list and say so.
        backend.forced["get_credit_orders.php"] = 500
        waitForText("Actualizar")
        compose.onNodeWithText("Actualizar").performClick()
        waitForText("No se pudieron actualizar los créditos. Se muestra el último estado guardado.")
    }

    @Test
    fun detailShowsReprintUnderCompanyHeadingPrintsAndCloses() {
        login("chofer")
        sale(102, "Soda María", 2260.0, orderId = 4242)
        open("Historial de ventas")
        waitForText("Soda María")
        compose.onNodeWithText("Soda María").performClick()
        // The detail shows the order number, the reprint marker and the company heading.
        waitForText("Pedido: #4242")
        compose.onNodeWithText("*** REIMPRESION ***", substring = true).assertExists()
        compose.onNodeWithText("Comercial Ejemplo").assertExists()

        compose.onNodeWithText("Reimprimir").performClick()
        compose.waitForIdle()
        val printout = SunmiPrinterStub.printedText()
        assertTrue(printout, printout.contains("Comercial Ejemplo") && printout.contains("*** REIMPRESION ***") && printout.contains("Pedido: #4242"))
        // The printer stub's log must also record a bitmap print besides the text.
        assertTrue(printout, printout.contains("[bitmap"))

        compose.onNodeWithText("Cerrar").performClick()
        compose.waitForIdle()
        // After Cerrar no node with the order number remains, so the detail is gone.
        compose.onAllNodesWithText("Pedido: #4242", substring = true).assertCountEquals(0)
    }

    @Test
    fun markCreditPaidUploadsFirstShowsARefusalThenStoresThePayment() {
        login("chofer")
        // The credit sale starts unsynced, so marking it paid must upload it first.
        val id = sale(101, "Pulpería La Esquina", 2260.0, PAYMENT_CREDITO, synced = false)
        open("Historial de ventas")
        waitForText("Pulpería La Esquina")
        compose.onNodeWithText("Pulpería La Esquina").performClick()
        waitForText("Marcar como pagado")

        backend.forced["mark_order_paid.php"] = 500
        compose.onNodeWithText("Marcar como pagado").performClick()
        waitForText("¿Confirmar crédito pagado?")
        compose.onNodeWithText("Sí, está pagado").performClick()
        // The refusal happens after the upload: the sale is synced but not paid.
        waitForText("❌ No se marcó como pagado: Respuesta forzada 500")
        assertTrue(stored(id).synced)
        assertFalse(stored(id).is_paid)

        compose.onNodeWithText("Marcar como pagado").performClick()
        waitForText("¿Confirmar crédito pagado?")
        compose.onNodeWithText("Sí, está pagado").performClick()
        waitForText("Crédito pagado")
        assertTrue(stored(id).is_paid)
        // Only one server order exists after the upload and two mark attempts, and its id matches
        // the sale's stored order id.
        val order = synchronized(backend) { backend.orders.single() }
        assertEquals(stored(id).order_id, order.getInt("id"))
        assertTrue(order.getBoolean("is_paid"))
    }

    @Test
    fun uploadPendingInvoicesFromTheHistory() {
        login("chofer")
        val id = sale(102, "Soda María", 300.0, synced = false)
        open("Historial de ventas")
        // The unsynced sale carries a "Sin subir" badge and the upload button shows the pending
        // count.
        waitForText("Sin subir")
        compose.onNodeWithText("Subir Facturas (1)").performClick()
        waitForText("✅ 1 facturas subidas correctamente.")
        // Waits for the badge to vanish, after which the button label loses its count and the sale
        // holds the server's order id.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Sin subir").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Subir Facturas").assertExists()
        assertTrue(stored(id).synced)
        assertEquals(synchronized(backend) { backend.orders.single().getInt("id") }, stored(id).order_id)
    }

    @Test
    fun markSalePaidRefusesUnuploadableSalesAndSalesWithoutOrderNumber() {
        login("chofer")
        // Client 999 is unknown to the server, so the upload leaves the sale unsent.
        val unsent = sale(999, "Cliente Fantasma", 100.0, PAYMENT_CREDITO, synced = false)
        val noOrder = sale(101, "Pulpería La Esquina", 200.0, PAYMENT_CREDITO, synced = true, orderId = null)
        runBlocking {
            // An unsent sale must be refused with a message asking to upload it first.
            val unsentResult = markSalePaid(context, unsent)
            assertFalse(unsentResult.success)
            assertTrue(unsentResult.message, unsentResult.message.contains("debe subirse antes"))
            // A synced sale without an order number must also be refused.
            val noOrderResult = markSalePaid(context, noOrder)
            assertFalse(noOrderResult.success)
            assertTrue(noOrderResult.message, noOrderResult.message.contains("sin número de pedido"))
        }
        assertFalse(stored(unsent).synced || stored(unsent).is_paid || stored(noOrder).is_paid)
        // Neither refusal may reach the server's mark-paid endpoint.
        assertFalse(backend.calls.contains("POST mark_order_paid.php"))
    }

    @Test
    fun refreshCreditOrdersInsertsNewOrdersOnceAndReopensOrdersStillOpen() {
        login("chofer")
        serverCredit(6001, "Minisúper Nuevo", 750.0)
        serverCredit(6002, "Pulpería La Esquina", 300.0)
        val reopened = sale(101, "Pulpería La Esquina", 300.0, PAYMENT_CREDITO, orderId = 6002, paid = true)
        val settled = sale(101, "Pulpería La Esquina", 400.0, PAYMENT_CREDITO, orderId = 6003, paid = true)
        runBlocking {
            // Refreshes twice so the count below proves that order 6001 is inserted only once, as
            // a synced unpaid credit for driver 7 and "GARI_DRIVER".
            assertTrue(refreshCreditOrders(context).success)
            assertTrue(refreshCreditOrders(context).success)
            val inserted = dao.findByOrderId(6001, 7, "GARI_DRIVER")!!
            assertEquals(1, dao.countByOrderId(6001, 7, "GARI_DRIVER"))
            assertTrue(inserted.synced && inserted.isUnpaidCredit)
            assertEquals(750.0, inserted.total, 0.0)
            assertEquals("Papas Picantes 100g", dao.getItemsForSale(inserted.id).single().name)
            backend.forced["get_credit_orders.php"] = 500
            // A failing refresh reports failure.
            assertFalse(refreshCreditOrders(context).success)
        }
        // 6002 is still open on the server, so its local copy is reopened; 6003 is absent from the
        // server and stays paid.
        assertFalse(stored(reopened).is_paid)
        assertTrue(stored(settled).is_paid)
    }
}
