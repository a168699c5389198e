/*
 * Checks the till-closing screen under Robolectric against the stub backend: it seeds stub orders
 * and local pending sales, returns and stock, then opens the screen from the menu and reads the
 * summary, toasts, receipt and the stub's recorded closures and calls. The summary must load
 * before anything else, and closing goes through a truck number and a two-step confirmation.
 * Pending local sales are uploaded before any close and stop it, and each server answer to the
 * close leads to its own toast and screen. Local inventory and pending returns are checked to be
 * cleared once the till counts as closed.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.papasapp.stub.StubTill
import com.example.papasapp.stub.now
import com.example.papasapp.stub.reply
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CloseTillTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.getDatabase(context)

    /**
     * Builds a stub order for driver 7 with a fresh id; a non-null paidAt marks it paid and
     * records when.
     */
    private fun order(clientId: Int, client: String, type: String, total: Double, paidAt: String? = null) =
        JSONObject().put("id", backend.newOrderId()).put("driver_id", 7).put("client_id", clientId)
            .put("client_name", client).put("payment_type", type).put("total", total)
            .put("is_paid", paidAt != null).put("paid_at", paidAt ?: JSONObject.NULL).put("created_at", now())

    /**
     * A local sale of 2000 for client 101 that has not been sent; its item is linked by the row id
     * that insertSale returns.
     */
    private fun insertPendingSale() = runBlocking {
        val id = db.pendingSaleDao().insertSale(
            PendingSale(client_id = 101, client_name = "Pulpería La Esquina", total = 2000.0, subtotal = 2000.0,
                latitude = null, longitude = null, created_at = now(), driver_id = 7, user_type = "GARI_DRIVER")
        ).toInt()
        db.pendingSaleDao().insertItems(listOf(PendingSaleItem(sale_id = id, product_id = 1, quantity = 2, price = 1000.0)))
    }

    /**
     * Toasts are posted to the main looper, so it is idled on each poll before the latest toast is
     * read.
     */
    private fun waitForToast(text: String) =
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    private fun waitUntilGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * The summary is a scrolling list that may not lay out rows off screen, so each text is
     * scrolled to before it is checked; this needs exactly one scrollable node.
     */
    private fun seeInList(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
        assertTrue(compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    private fun openTill() {
        open("Cierre de caja")
        waitForText("📋 Resumen")
    }

    /**
     * The truck number is optional because the field keeps what was typed on an earlier attempt on
     * the same screen.
     */
    private fun confirmClose(truck: String? = null) {
        if (truck != null) compose.onNodeWithText("Número de camión").performTextInput(truck)
        compose.onNodeWithText("CREAR Y CERRAR CAJA").performClick()
        waitForText("SÍ, CERRAR")
        compose.onNodeWithText("SÍ, CERRAR").performClick()
    }

    @Test
    fun openShowsSummaryTotalsSectionsAndUnsentWarning() {
        // Cash 1500, unpaid credit 800 and a credit order of 700 paid now, which counts as a
        // collection.
        backend.orders += order(101, "Pulpería La Esquina", "EFECTIVO", 1500.0)
        backend.orders += order(102, "Soda María", "CREDITO", 800.0)
        backend.orders += order(101, "Pulpería La Esquina", "CREDITO", 700.0, paidAt = now())
        login("chofer")
        insertPendingSale()
        openTill()
        compose.onNodeWithText("Caja abierta desde ${backend.till.open.getValue(7).periodStart}").assertExists()
        listOf(
            "Hay 1 ventas sin subir", "Ventas: 3", "Cobros: 1", "Devoluciones: 1", "Cambios: 1",
            "Total ventas: ₡1500.00", "Total cobros: ₡700.00", "Total devoluciones: ₡2000.00",
            "Crédito pendiente: ₡800.00", "TOTAL A ENTREGAR: ₡200.00", "El crédito pendiente es informativo",
            "🧾 Ventas (3):", "Efectivo", "Crédito pendiente · no se entrega", "Crédito pagado", "₡1500.00",
            "💵 Cobros (1):", "Pagado: ", "↩️ Devoluciones (1):", "APROBADA",
            "🔁 Cambios (1):", "Devolvió: 2 x Papas Clásicas 100g", "Entregó: 2 x Papas Picantes 100g"
        ).forEach(::seeInList)
    }

    @Test
    fun noAnswerOrNoOpenTillShowsItsToastAndGoesBack() {
        login("chofer")
        // A 500 while checking the till is treated as offline, and the screen closes.
        backend.forced["get_open_till.php"] = 500
        open("Cierre de caja")
        waitForToast("Modo Offline: No se pudo verificar la caja.")
        waitUntilGone("Cierre de Caja")
        // With no open till for driver 7 the screen also closes, with its own toast.
        backend.till.open.remove(7)
        open("Cierre de caja")
        waitForToast("No hay caja abierta para cerrar.")
        waitUntilGone("Cierre de Caja")
        compose.onNodeWithText("Cerrar sesión").assertExists()
    }

    @Test
    fun tillParsing() {
        // A till with no movements shows the empty message and no section.
        backend.till.open.getValue(7).apply { returns.clear(); exchanges.clear() }
        login("chofer")
        openTill()
        seeInList("No hay movimientos en esta caja.")
        assertTrue(compose.onAllNodesWithText("Ventas (", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("Atrás").performClick()
        // Amounts sent as text are read as numbers, paid_at may be null and exchanges may be left out.
        val data = JSONObject().put("period_start", "2026-01-05 08:00:00")
            .put("sales", JSONArray().put(JSONObject().put("id", 1).put("created_at", "2026-01-05 09:00:00")
                .put("total", "1500.5").put("client_name", "Soda María").put("payment_type", "CREDITO").put("paid_at", JSONObject.NULL)))
            .put("collections", JSONArray()).put("returns", JSONArray())
            .put("totals", JSONObject().put("sales_count", 1).put("credit_pending", "1500.5").put("grand_total", 0))
        // The reply reuses the same data object on every request, so later changes to it apply to
        // the next opening.
        backend.route("get_open_till.php") { reply(200, JSONObject().put("status", "success").put("data", data)) }
        openTill()
        compose.onNodeWithText("Caja abierta desde 2026-01-05 08:00:00").assertExists()
        // The text total 1500.5 is shown as ₡1500.50; the totals sent omit the sales total, and
        // the screen shows ₡0.00 for it.
        listOf("₡1500.50", "Crédito pendiente · no se entrega",
            "Crédito pendiente: ₡1500.50", "Total ventas: ₡0.00").forEach(::seeInList)
        // No exchanges key in the data means no Cambios section.
        assertTrue(compose.onAllNodesWithText("Cambios (", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("Atrás").performClick()
        // A missing list fails the whole parse: error toast and back.
        data.remove("returns")
        open("Cierre de caja")
        waitForToast("Error al procesar datos:")
        waitUntilGone("Cierre de Caja")
    }

    @Test
    fun pendingSalesAreUploadedFirstAndTheTillIsNotClosed() {
        login("chofer")
        insertPendingSale()
        openTill()
        seeInList("Hay 1 ventas sin subir")
        // A failed upload keeps the sale pending and the till open.
        backend.forced["save_invoice.php"] = 500
        confirmClose("C-12")
        waitForToast("❌ No se cerró la caja: hay ventas sin subir.")
        waitForText("📋 Resumen")
        seeInList("Hay 1 ventas sin subir")
        // Uploaded: the totals are reloaded with the sale, and closing needs a new confirmation.
        confirmClose()
        waitForToast("✅ Ventas subidas. Revise los totales y confirme de nuevo.")
        waitForText("📋 Resumen")
        waitUntilGone("ventas sin subir")
        seeInList("🧾 Ventas (1):")
        seeInList("Total ventas: ₡2000.00")
        // One order on the stub means the pending sale was uploaded, yet the till stays open and
        // no close was posted.
        assertEquals(1, backend.orders.size)
        assertTrue(backend.till.open.containsKey(7))
        assertFalse("POST close_till.php" in backend.calls)
        compose.onNodeWithText("CREAR Y CERRAR CAJA").assertIsEnabled()
    }

    @Test
    fun closeSendsTruckDateAndStockThenReceiptAndContinueClearsLocalData() {
        backend.orders += order(101, "Pulpería La Esquina", "EFECTIVO", 5000.0)
        backend.orders += order(102, "Soda María", "CREDITO", 800.0)
        login("chofer")
        runBlocking {
            // Takes product 2's ten units off the local truck, so only product 1 is left as
            // leftover stock, which the payload lists with 20.
            db.inventoryDao().subtractQuantity(2, 10)
            db.pendingReturnDao().insertReturn(PendingReturn(product_id = 1, product_name = "Papas", quantity = 1, price = 1000.0, created_at = now()))
        }
        openTill()
        // Closing stays disabled until a truck number is typed.
        compose.onNodeWithText("CREAR Y CERRAR CAJA").assertIsNotEnabled()
        compose.onNodeWithText("Número de camión").performTextInput("C-12")
        compose.onNodeWithText("CREAR Y CERRAR CAJA").performClick()
        waitForText("Camión: C-12")
        compose.onNodeWithText("Se enviarán 1 productos sobrantes.", substring = true).assertExists()
        compose.onNodeWithText("SÍ, CERRAR").performClick()
        waitForText("CIERRE DE CAJA")
        val closure = backend.till.closures.single()
        assertEquals("C-12", closure.getString("truck_number"))
        // The closure date is today's date in the device's default locale.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()), closure.getString("closure_date"))
        assertEquals("""[{"product_id":1,"quantity":20}]""", closure.getJSONArray("items").toString())
        // Collected 5000 cash minus 2000 returned gives 3000; the 800 unpaid credit is listed
        // apart.
        listOf("ID Cierre: 1", "Total Cobrado:     5000.00", "Total Devoluciones: 2000.00",
            "TOTAL A ENTREGAR:  3000.00", "Crédito pendiente: 800.00").forEach { waitForText(it) }
        // Continuing after the receipt clears the local inventory and the pending returns.
        compose.onNodeWithText("CONTINUAR").performClick()
        waitUntilGone("CIERRE DE CAJA")
        waitForText("Cerrar sesión")
        runBlocking {
            compose.waitUntil(10_000) { runBlocking { db.inventoryDao().getAllInventory().first().isEmpty() } }
            assertTrue(db.pendingReturnDao().getAllReturns().first().isEmpty())
        }
    }

    @Test
    fun closeAnswers400_409_401() {
        login("chofer")
        openTill()
        // 400: its message, nothing closed, the screen stays.
        backend.forced["close_till.php"] = 400
        confirmClose("C-12")
        waitForToast("❌ Respuesta forzada 400")
        compose.onNodeWithText("CREAR Y CERRAR CAJA").assertIsEnabled()
        assertTrue(compose.onAllNodesWithText("CIERRE DE CAJA").fetchSemanticsNodes().isEmpty())
        // 409: already closed; the local till data is cleared and the screen leaves.
        backend.till.open.remove(7)
        confirmClose()
        waitForToast("ℹ️ La caja ya fue cerrada.")
        waitForText("Cerrar sesión")
        compose.waitUntil(10_000) { runBlocking { db.inventoryDao().getAllInventory().first().isEmpty() } }
        // 401: session expired, back to the login.
        backend.till.open[7] = StubTill(7, now())
        openTill()
        backend.forced["close_till.php"] = 401
        confirmClose("C-12")
        waitForToast("Sesión expirada")
        waitForText("Ingresar")
        // None of the three answers stored a closure.
        assertTrue(backend.till.closures.isEmpty())
    }
}
