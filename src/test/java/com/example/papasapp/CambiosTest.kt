/*
 * Drives the exchange screen under Robolectric against the base class's stub backend: each test
 * logs in as the driver, opens the screen from the menu and works on the shared CambioDraft
 * object, which holds the client, the returned and given lines and the draft's flags. Helpers pick
 * entries through search dialogs, type into quantity fields by their position on screen and save
 * through a two-step confirmation. Results are checked in the Room database, in the stub's
 * recorded exchanges and calls, and in CambioDraft itself. One test calls the draft handlers
 * directly, with no screen, to pin down how given lines mirror returned ones.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.papasapp.stub.StubReply
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough to show the whole draft without scrolling (a wider screen stalls dialogs under Robolectric).
@Config(qualifiers = "h1600dp")
class CambiosTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so each access asks getDatabase again and follows the
     * singleton that the base rule drops before each test.
     */
    private val db get() = AppDatabase.getDatabase(context)

    /**
     * CambioDraft outlives the activity, so a draft, owner key, message or saving flag left by an
     * earlier test would otherwise carry into this one; this runs inside the rule chain, before
     * any test code opens the screen.
     */
    @Before
    fun resetDraft() {
        CambioDraft.clearEntries()
        CambioDraft.userKey = ""
        CambioDraft.successMessage = ""
        CambioDraft.isSaving = false
    }

    /**
     * Reads one snapshot of the local truck table; null means the product is not on the truck, and
     * callers poll it with waitUntil because the refresh runs in the background.
     */
    private fun truckStock(productId: Int): Int? =
        runBlocking { db.inventoryDao().getAllInventory().first().firstOrNull { it.product_id == productId }?.quantity }

    /**
     * The screen is ready only once the catalogue refresh has filled the product table; the stub's
     * catalogue has four products.
     */
    private fun openCambios() {
        login("chofer")
        open("Cambios")
        compose.waitUntil(10_000) { runBlocking { db.masterProductDao().getAllProducts().first().size == 4 } }
    }

    /** Opens a picker, searches and taps the entry; [hidden] must be filtered out by the search. */
    private fun pick(button: String, search: String, entry: String, hidden: String? = null) {
        // Uses the first node carrying the button text, so the button must come before any other
        // node with the same text.
        compose.onAllNodesWithText(button)[0].performClick()
        // Limiting the match to the dialog picks its search field and leaves out the quantity
        // fields on the screen behind it.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(search)
        if (hidden != null) compose.onNode(hasText(hidden) and hasAnyAncestor(isDialog())).assertDoesNotExist()
        // Also limited to the dialog, because a line already added may show the same product name
        // on the screen behind it.
        compose.onNode(hasText(entry) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
    }

    /** Quantity fields on screen: returned lines first, then given lines. */
    private fun quantity(index: Int, text: String) {
        // The index counts every text field on screen, so each added line shifts the later ones;
        // with two returned lines and one given line, index 1 is the second returned line and
        // index 2 is the given line.
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
        compose.waitForIdle()
    }

    private fun save() {
        // The first click only opens the confirmation; nothing is sent until its Guardar is
        // tapped.
        compose.onNodeWithText("Guardar cambio").performClick()
        compose.onNodeWithText("Guardar").performClick()
    }

    /**
     * Client 101 with Papas Picantes as the returned product; because that product is on the
     * truck, it also fills in a given line.
     */
    private fun draftForLaEsquina() {
        pick("Seleccionar cliente", "esquina", "Pulpería La Esquina")
        pick("Agregar producto devuelto", "picantes", "Papas Picantes 100g")
    }

    @Test
    fun openClearsAnotherUsersDraftAndRefreshesCatalogueAndTruck() {
        // A draft owned by another user key, with content, seeded before login so that opening the
        // screen must drop it.
        CambioDraft.userKey = "DIST_DRIVER:8"
        CambioDraft.client = ClientItem(201, "Minisúper El Sol", "", "", "")
        CambioDraft.returned.add(CambioLine(1, "Papas Clásicas 100g", "PC100", "2"))
        login("chofer")
        // Changed on the stub after login, so the truck can only read 4 if opening the screen
        // fetches the inventory again.
        backend.inventory.getValue(7)[1].put("quantity", 4)
        open("Cambios")
        compose.waitUntil(10_000) { truckStock(2) == 4 }
        compose.waitUntil(10_000) { runBlocking { db.masterProductDao().getAllProducts().first().size == 4 } }
        assertFalse(CambioDraft.hasContent)
        compose.onNodeWithText("Seleccione un cliente.").assertExists()
        // Without a draft the back arrow leaves at once; a failed refresh shows the warning.
        compose.onNodeWithContentDescription("Volver").performClick()
        // Forcing a 500 on the catalogue makes the refresh fail on the next opening.
        backend.forced["get_master_products.php"] = 500
        open("Cambios")
        waitForText("No se pudo actualizar desde el servidor.")
    }

    @Test
    fun pickClientAndProductsWithSearchPrefillingTheGivenLine() {
        openCambios()
        // Upper-case SODA still finds Soda María, and the search hides the other client.
        pick("Seleccionar cliente", "SODA", "Soda María", hidden = "Pulpería La Esquina")
        compose.onNodeWithText("Soda María").assertExists()
        // Accent-insensitive search; a product off the truck is accepted but mirrors nothing.
        pick("Agregar producto devuelto", "limon", "Papas Limón 100g", hidden = "Papas Clásicas 100g")
        compose.onNodeWithText("No está en el camión; no se puede dar de baja").assertExists()
        assertTrue(CambioDraft.given.isEmpty())
        pick("Agregar producto devuelto", "picantes", "Papas Picantes 100g")
        // Index 1 is the Picantes returned line, Limón being index 0; 15 returned is capped at the
        // truck's 10 on the given line.
        quantity(1, "15")
        assertEquals("10", CambioDraft.given.single().quantityText)
        compose.onNodeWithText("Disponible: 10").assertExists()
        // A manual edit over stock is an error and blocks saving; it is kept when the returned line changes.
        quantity(2, "11")
        compose.onNodeWithText("No puede ser mayor al inventario del camión (10).").assertExists()
        compose.onNodeWithText("Guardar cambio").assertIsNotEnabled()
        quantity(2, "4")
        // The returned line goes to 6, yet the given line keeps the hand-typed 4.
        quantity(1, "6")
        assertEquals("4", CambioDraft.given.single().quantityText)
        compose.onNodeWithText("Guardar cambio").assertIsEnabled()
        // The given picker offers the truck's products not yet given.
        pick("Agregar producto entregado", "clasicas", "Papas Clásicas 100g")
        // The auto-filled Picantes line stays first and the added Clásicas line follows it.
        assertEquals(listOf(2, 1), CambioDraft.given.map { it.productId })
    }

    @Test
    fun saveAfterConfirmationClearsTheDraftAndRefreshesTheTruck() {
        openCambios()
        draftForLaEsquina()
        // Picantes is the only returned line here, so index 0; its given mirror follows to 3.
        quantity(0, "3")
        save()
        waitForText("✅ Cambio #1 registrado.")
        val exchange = backend.exchanges.single()
        assertEquals(101, exchange.getInt("client_id"))
        assertEquals(3, exchange.getJSONArray("given_items").getJSONObject(0).getInt("quantity"))
        assertEquals(3, exchange.getJSONArray("returned_items").getJSONObject(0).getInt("quantity"))
        // The truck's 10 minus the 3 given leaves 7 once the inventory is fetched again.
        compose.waitUntil(10_000) { truckStock(2) == 7 }
        assertFalse(CambioDraft.hasContent)
    }

    @Test
    fun leavingWithADraftAsksBeforeDiscarding() {
        openCambios()
        pick("Seleccionar cliente", "soda", "Soda María")
        compose.onNodeWithContentDescription("Volver").performClick()
        // Cancelling the discard prompt keeps the draft and its client.
        compose.onNodeWithText("Seguir editando").performClick()
        compose.onNodeWithText("Soda María").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithText("Salir").performClick()
        waitForText("Cerrar sesión")
        assertFalse(CambioDraft.hasContent)
    }

    @Test
    fun preselectGivenCapsAtStockKeepsManualEditsAndFollowsRemovals() {
        // A one-item truck with stock 3, so a returned quantity of 5 gives a mirror of 3.
        val truck = listOf(InventoryItem(1, 2, 3, "", "Papas Picantes 100g", "PP100", 1200.0, ""))
        val returned = CambioLine(2, "Papas Picantes 100g", "PP100", "5").also { CambioDraft.returned.add(it) }
        preselectGiven(returned, truck)
        assertEquals("3", CambioDraft.given.single().quantityText)
        // The handler is built for one returned line and then called with the new text; the
        // untouched mirror follows it to 2.
        LineQuantityChangeHandler(returned, truck)("2")
        assertEquals("2", CambioDraft.given.single().quantityText)
        // No stock left: the auto-filled line goes; it comes back with stock.
        preselectGiven(returned, emptyList())
        assertTrue(CambioDraft.given.isEmpty())
        // Empty text brings back no line.
        LineQuantityChangeHandler(returned, truck)("")
        assertTrue(CambioDraft.given.isEmpty())
        LineQuantityChangeHandler(returned, truck)("2")
        // Editing the given line by hand marks it as manual, so the next change of the returned
        // line leaves it at 1.
        QuantityChangeHandler(CambioDraft.given.single())("1")
        LineQuantityChangeHandler(returned, truck)("3")
        assertEquals("1", CambioDraft.given.single().quantityText)
        // A given line removed by hand is not filled again while its returned line stays.
        GivenRemoveHandler(CambioDraft.given.single())()
        LineQuantityChangeHandler(returned, truck)("2")
        assertTrue(CambioDraft.given.isEmpty())
        // Removing the returned line ends that and takes its auto-filled mirror with it.
        LineReturnRemover(returned)()
        assertTrue(CambioDraft.dismissedAutoFill.isEmpty())
        val again = CambioLine(2, "Papas Picantes 100g", "PP100", "1").also { CambioDraft.returned.add(it) }
        preselectGiven(again, truck)
        assertEquals("1", CambioDraft.given.single().quantityText)
        LineReturnRemover(again)()
        assertTrue(CambioDraft.given.isEmpty())
    }

    @Test
    fun summaryChecksBlockSavingInOrder() {
        openCambios()
        compose.onNodeWithText("Seleccione un cliente.").assertExists()
        pick("Seleccionar cliente", "soda", "Soda María")
        compose.onNodeWithText("Agregue al menos un producto devuelto.").assertExists()
        pick("Agregar producto devuelto", "limon", "Papas Limón 100g")
        // Limón is not on the truck, so no given line is filled in.
        compose.onNodeWithText("Agregue al menos un producto entregado del camión.").assertExists()
        // Emptying the field shows both the summary message and the line's own error.
        quantity(0, "")
        compose.onNodeWithText("Revise las cantidades de los productos devueltos.").assertExists()
        compose.onNodeWithText("Ingrese una cantidad mayor a 0.").assertExists()
        quantity(0, "2")
        pick("Agregar producto entregado", "picantes", "Papas Picantes 100g")
        quantity(1, "0")
        compose.onNodeWithText("Revise las cantidades de los productos entregados.").assertExists()
        compose.onNodeWithText("Guardar cambio").assertIsNotEnabled()
        quantity(1, "5")
        compose.onNodeWithText("Guardar cambio").assertIsEnabled()
    }

    @Test
    fun refusalFailedRefreshAndNoAnswerOutcomes() {
        openCambios()
        draftForLaEsquina()
        // Refused: the server's message shows and the draft stays.
        backend.inventory.getValue(7)[1].put("quantity", 0)
        save()
        waitForText("❌ Inventario insuficiente de Papas Picantes 100g (disponible: 0).")
        assertTrue(CambioDraft.hasContent)
        // Saved but the truck refresh fails: the given quantity is subtracted on the phone.
        backend.inventory.getValue(7)[1].put("quantity", 10)
        backend.forced["get_driver_inventory.php"] = 500
        save()
        // The wait expects the phone's 10 minus the one given unit, since the inventory fetch is
        // forced to fail.
        waitForText("se descontó en el teléfono")
        compose.waitUntil(10_000) { truckStock(2) == 9 }
        // No answer: one attempt, the notice, and saving stays locked until the draft is cleared.
        draftForLaEsquina()
        // An empty 504 stands for a save whose outcome is unknown.
        backend.route("create_exchange.php") { StubReply(504, "") }
        save()
        waitForText("No se pudo confirmar")
        compose.onNodeWithText("Entendido").performClick()
        // Three posts in all: the refused one, the saved one and the single attempt left
        // unanswered, so that attempt was not repeated.
        assertEquals(3, backend.calls.count { it == "POST create_exchange.php" })
        compose.onNodeWithText("Guardar cambio").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithText("Salir").performClick()
        // Leaving through the discard prompt clears the draft and, with it, the lock on saving.
        open("Cambios")
        draftForLaEsquina()
        compose.onNodeWithText("Guardar cambio").assertIsEnabled()
    }
}
