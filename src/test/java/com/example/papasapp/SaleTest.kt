/*
 * Covers the driver's direct client sale, inventory sync, and invoice upload with partial
 * confirmation, plus the pure totals, tax label, tier price and receipt text helpers. The UI test
 * edits backend clients and inventory, grants location, then drives the client list, sale screen
 * and printer. It checks the stored sale, items, client coordinates and remaining stock. The
 * upload test seeds sales straight into Room and reads back which ones the server confirmed.
 */
package com.example.papasapp

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sunmi.peripheral.printer.SunmiPrinterStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SaleTest : AppTest() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.getDatabase(app)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    // Clients synced and listed, a client opens its sale, the sale is priced with the tier,
    // limited by stock, refused without payment type or units, saved offline with its stock
    // deducted and the device location, and the invoice is printed with the company heading.
    @Test
    fun clientSaleSavesDeductsStockLocatesAndPrintsInvoice() {
        backend.inventory[7]!![1].put("quantity", 1) // Papas Picantes: a single unit on the truck
        // Grants fine location and simulates a GPS fix, so the saved sale and the client receive
        // coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 9.93; longitude = -84.08; time = System.currentTimeMillis() }
        )
        login("chofer") // downloads clients and inventory
        // Renamed after login's download, so the new name appears only after Sincronizar.
        backend.clients[1].put("name", "Soda María Nueva")
        open("Clientes y venta")
        waitForText("Pulpería La Esquina")
        click("Sincronizar")
        waitForText("Soda María Nueva")
        click("Pulpería La Esquina")
        waitForText("Venta: Pulpería La Esquina")
        waitForText("₡900.00 c/u") // tier price of product 1; product 2 keeps its base price
        waitForText("₡1200.00 c/u")

        // The payment-type prompt stays disabled while no type is chosen.
        compose.onNodeWithText("Seleccione el tipo de pago").assertIsNotEnabled()
        val minus = compose.onAllNodesWithContentDescription("Disminuir Cantidad")
        val plus = compose.onAllNodesWithContentDescription("Aumentar Cantidad")
        minus[0].performClick()
        assertEquals(2, compose.onAllNodesWithText("0").fetchSemanticsNodes().size) // never below 0
        click("Efectivo")
        compose.onNodeWithText("Generar Factura").assertIsNotEnabled() // no units yet
        // Two units of product 1 and one of product 2; product 2 has a single unit, so its plus
        // button turns disabled.
        plus[0].performClick()
        plus[0].performClick()
        plus[1].performClick()
        plus[1].assertIsNotEnabled() // never above stock
        // Worked total: 2 × 900 + 1 × 1200 = 3000, IVA 13% is 390, total 3390.
        waitForText("IVA (13%): ₡390.00")
        waitForText("Total: ₡3390.00")
        compose.onNodeWithText("Generar Factura").assertIsEnabled().performClick()
        waitForText("✅ Factura Generada")

        val dao = db.pendingSaleDao()
        // Waits until the location is written, which may land after the confirmation text appears.
        compose.waitUntil(10_000) { runBlocking { dao.getPendingSales(7, "GARI_DRIVER").singleOrNull()?.latitude } != null }
        val sale = runBlocking { dao.getPendingSales(7, "GARI_DRIVER").single() }
        assertEquals(3390.0, sale.total, 0.001)
        assertEquals(390.0, sale.tax_amount, 0.001)
        assertEquals("EFECTIVO", sale.payment_type)
        assertEquals(-84.08, sale.longitude!!, 1e-9)
        assertNull(sale.header_lines)
        assertEquals(listOf(2 to 900.0, 1 to 1200.0), runBlocking { dao.getItemsForSale(sale.id) }.map { it.quantity to it.price })
        // The sale's location is also stored on client 101.
        assertEquals(9.93, runBlocking { db.clientDao().getClientById(101) }!!.latitude!!, 1e-9)
        // Stock goes down by assignment; the row sold out leaves the list.
        assertEquals(listOf(1 to 18), runBlocking { db.inventoryDao().getAllInventory().first() }.map { it.assignment_id to it.quantity })

        click("🖨️ Imprimir Factura")
        // Printing returns to the client list.
        waitForText("Mis Clientes")
        val printed = SunmiPrinterStub.printedText()
        listOf("Comercial Ejemplo", "FACTURA DE VENTA", "2x Papas Clásicas 100g", "TOTAL: ₡3390.00").forEach {
            assertTrue(it, printed.contains(it))
        }
    }

    // Inventory sync and the upload's partial confirmation: only the sales the server confirms are
    // marked uploaded, with their order ids; the others stay pending.
    @Test
    fun inventorySyncAndUploadMarksOnlyConfirmedSales() {
        login("chofer")
        val dao = db.pendingSaleDao()
        runBlocking {
            listOf(101, 999).forEach { clientId -> // 999 is unknown to the server
                val id = dao.insertSale(PendingSale(client_id = clientId, total = 1000.0, latitude = null, longitude = null,
                    created_at = "2024-05-01 10:00:00", driver_id = 7, subtotal = 1000.0)).toInt()
                dao.insertItems(listOf(PendingSaleItem(sale_id = id, product_id = 1, quantity = 1, price = 1000.0)))
            }
        }
        // The first inventory row changes on the server, so the screen must go from 20 to 25 units
        // only after syncing.
        backend.inventory[7]!![0].put("quantity", 25)
        open("Inventario")
        waitForText("20 uds")
        click("Sincronizar")
        waitForText("25 uds")
        click("Subir Facturas")
        // Only one of the two sales is saved by the server, and the message reports it.
        waitForText("no guardó 1 de 2 facturas")
        val sales = runBlocking { dao.getSalesForDriver(7, "GARI_DRIVER").first() }.associateBy { it.client_id }
        // The confirmed sale is marked synced and takes the server's order id; the sale of client
        // 999 stays unsynced with no order id.
        assertEquals(backend.orders.single().getInt("id"), sales.getValue(101).order_id)
        assertTrue(sales.getValue(101).synced)
        assertFalse(sales.getValue(999).synced)
        assertNull(sales.getValue(999).order_id)
    }

    @Test
    fun totalsTierPriceAndReceiptText() {
        // Each stage rounds HALF_UP to cents: 10.05 at 16% is 1.608 -> 1.61.
        assertEquals(OrderTotals(10.05, 16.0, 1.61, 11.66), calcOrderTotals(listOf(CartItem(1, 1, "A", 3.35, 3)), 16.0))
        // 0.125 rounds up to 0.13, and a 0% rate adds nothing.
        assertEquals(OrderTotals(0.13, 0.0, 0.0, 0.13), calcOrderTotals(listOf(CartItem(1, 1, "A", 0.125, 1)), 0.0))
        // Whole rates drop the decimal in the label and fractional ones keep it.
        assertEquals("IVA (16%)", ivaLabel(16.0))
        assertEquals("IVA (8.5%)", ivaLabel(8.5))
        TaxSettings.saveTaxRate(app, 10.3) // stored as a Float, read back as the rate saved
        assertEquals("IVA (10.3%)", ivaLabel(TaxSettings.getTaxRate(app)))

        val item = InventoryItem(1, 7, 5, "", "Papas", "P", 1000.0, "")
        // The tier map's key must match the item: 7 gives 900, while 8 falls back to the base
        // price 1000.
        assertEquals(900.0, priceForClient(item, mapOf(7 to 900.0)), 0.0)
        assertEquals(1000.0, priceForClient(item, mapOf(8 to 900.0)), 0.0)

        val taxed = PendingSale(client_id = 101, total = 3390.0, latitude = null, longitude = null, created_at = "2024-05-01 10:00:00",
            client_name = "", is_tax = 1, subtotal = 3000.0, tax_rate = 13.0, tax_amount = 390.0, order_id = 5000)
        val items = listOf(PendingSaleItem(sale_id = 1, product_id = 2, quantity = 3, price = 1000.0))
        // An empty client name prints as "Cliente #101" and an unnamed item as "Producto #2".
        val text = buildReceiptText(taxed, items)
        listOf("FACTURA DE VENTA", "Cliente: Cliente #101", "3x Producto #2", "@ ₡1000.00 = ₡3000.00", "IVA (13%): ₡390.00", "TOTAL: ₡3390.00")
            .forEach { assertTrue(it, text.contains(it)) }
        // A first print shows neither the reprint marker nor the order number, even though order
        // id 5000 is set.
        assertFalse(text.contains("REIMPRESION") || text.contains("Pedido"))

        val untaxed = buildReceiptText(taxed.copy(is_tax = 0, tax_rate = 0.0, tax_amount = 0.0, total = 3000.0, client_name = "Soda María"), items)
        // An untaxed sale prints as a consignment receipt with no IVA line.
        assertTrue(untaxed.startsWith("RECIBO DE CONSIGNACION") && untaxed.contains("Cliente: Soda María"))
        assertFalse(untaxed.contains("IVA"))

        val reprint = buildReceiptText(taxed, items, isReprint = true)
        // A reprint starts with the reprint marker and includes the order number.
        assertTrue(reprint.startsWith("*** REIMPRESION ***") && reprint.contains("Pedido: #5000"))
    }
}
