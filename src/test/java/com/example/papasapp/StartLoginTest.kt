/*
 * Drives the app under Robolectric against the in-memory StubBackend through its login screen,
 * then checks what each login leaves behind: the home screen for the user type, the stored
 * session, and the clients, inventory, tier prices and tax rate saved in the Room database. It
 * also checks the refusals, the forced logout on 401 and the update notice on 426. The last test
 * calls the session parsing and local-data rules directly, without the UI.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.papasapp.stub.StubReply
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartLoginTest : AppTest() {
    /**
     * A getter rather than a stored value, so the application context is read only after
     * Robolectric has set up the app for each test.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun startShowsLoginThenTheHomeOfTheUserType() {
        compose.onNodeWithText("Ingresar").assertExists()
        // "repartidor" is the backend's seeded DELIVERY user with id 9 and password 1234.
        login("repartidor")
        compose.onNodeWithText("Entregas").assertExists()
        // Counting the matching nodes and expecting zero proves that the delivery home shows no
        // inventory entry, which the driver's home does show.
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("Inventario")).fetchSemanticsNodes().size)
        // A restart keeps the session and adopts it as the owner of the offline data.
        context.getSharedPreferences("gari_app_state", Context.MODE_PRIVATE).edit().clear().commit()
        // The preferences are wiped before the recreate, so the key asserted below must be written
        // again from the saved session when the app restarts.
        compose.activityRule.scenario.recreate()
        waitForText("Entregas")
        // The key is "TYPE:id": the DELIVERY type and id 9 of "repartidor" give "DELIVERY:9".
        assertEquals("DELIVERY:9", context.getSharedPreferences("gari_app_state", Context.MODE_PRIVATE).getString("last_user_key", null))
    }

    @Test
    fun driverLoginSavesSessionAndDownloadsClientsInventoryAndTax() {
        // The rate is set away from the default 13.0, so the check of the stored rate proves it
        // came from the inventory download.
        backend.taxRate = 10.0
        login("chofer")
        listOf("Clientes y venta", "Inventario", "Historial de ventas", "Cambios", "Cierre de caja").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        val db = AppDatabase.getDatabase(context)
        runBlocking {
            // Only the rows whose driver_id is 7 are sent, so client 201, which belongs to driver
            // 8, must not appear.
            assertEquals(listOf("Pulpería La Esquina", "Soda María"), db.clientDao().getAllClients().first().map { it.name })
            assertEquals(2, db.inventoryDao().getAllInventory().first().size)
            // The backend seeds a single tier price, for tier 1, with amount 900.0.
            assertEquals(900.0, db.tierPriceDao().getPricesForTier(1).first().single().amount, 0.0)
        }
        assertEquals(10.0, TaxSettings.getTaxRate(context), 0.001)
        // Chofer's seeded id and token are 7 and "tok-chofer".
        assertEquals(7, SessionManager.getDriverId(context))
        assertEquals("tok-chofer", SessionManager.getToken(context))
    }

    @Test
    fun loginRefusals() {
        // With both fields empty, the app shows its own message.
        compose.onNodeWithText("Ingresar").performClick()
        waitForText("Ingrese usuario y contraseña.")
        compose.onNodeWithText("Usuario").performTextInput("chofer")
        // The backend answers a wrong password with 401 and the message awaited below.
        compose.onNodeWithText("Contraseña").performTextInput("mala")
        compose.onNodeWithText("Ingresar").performClick()
        waitForText("Usuario o contraseña incorrectos.")
        // Another user's unsent sale blocks the login and keeps the device's data.
        runBlocking {
            // The sale belongs to driver 8 (DIST_DRIVER), while the login below is chofer, driver
            // 7 and GARI_DRIVER, so the device still holds another user's unsent sale.
            AppDatabase.getDatabase(context).pendingSaleDao().insertSale(
                PendingSale(client_id = 1, total = 5.0, latitude = null, longitude = null, created_at = "2026-01-01", driver_id = 8, user_type = "DIST_DRIVER")
            )
        }
        compose.onNodeWithText("Contraseña").performTextClearance()
        compose.onNodeWithText("Contraseña").performTextInput("1234")
        compose.onNodeWithText("Ingresar").performClick()
        waitForText(UNSENT_FROM_PREVIOUS_USER)
        assertFalse(SessionManager.isLoggedIn(context))
    }

    @Test
    fun logoutAndForcedLogoutReturnToLogin() {
        login("chofer")
        compose.onNodeWithText("Cerrar sesión").performClick()
        waitForText("Ingresar")
        assertFalse(SessionManager.isLoggedIn(context))
        login("chofer")
        // A forced status is removed on first use, so it answers only this one call.
        backend.forced["get_driver_inventory.php"] = 401
        // The download reports a failure as a string starting with "❌".
        runBlocking { assertTrue(downloadInventory(context, 7).startsWith("❌")) }
        waitForText("Ingresar")
        assertNull(SessionManager.getToken(context))
        // A 401 without a body expires the session all the same.
        login("chofer")
        // This handler replaces the inventory route for the rest of the test; an empty body makes
        // the backend send the 401 with no content.
        backend.route("get_driver_inventory.php") { StubReply(401, "") }
        assertEquals(401, ApiHelper.makeGetRequest(context, "get_driver_inventory.php").statusCode)
        waitForText("Ingresar")
        assertNull(SessionManager.getToken(context))
    }

    @Test
    fun serverAskingForUpdateShowsTheNotice() {
        login("chofer")
        backend.forced["get_clients.php"] = 426
        runBlocking { downloadClients(context, 7) }
        waitForText("Actualización requerida")
        // A 426 whose body is not JSON flags the update too.
        AppUpdate.isUpdateRequired.value = false
        backend.route("get_clients.php") { StubReply(426, "Upgrade Required") }
        assertEquals(426, ApiHelper.makeGetRequest(context, "get_clients.php").statusCode)
        assertTrue(AppUpdate.isUpdateRequired.value)
    }

    @Test
    fun sessionRules() {
        // The input covers each rule: the user type is trimmed, the leading slash of api_base is
        // dropped, and a null legal_id becomes an empty string.
        val session = parseLoginSession(JSONObject("""{"driver_id":8,"name":"D","token":null,"user_type":" DIST_DRIVER ","api_base":"/v2/api/",
            "business":{"name":"B","legal_id":null,"phone":"1","address":"A"}}"""))!!
        assertEquals(LoginSession(8, "D", null, "DIST_DRIVER", "v2/api/", Business("B", "", "1", "A")), session)
        // An empty object still parses, with GARI_DRIVER as the default type.
        assertEquals("GARI_DRIVER", parseLoginSession(JSONObject("{}"))!!.userType)
        // An api_base with ".." makes the whole session null.
        assertNull(parseLoginSession(JSONObject("""{"api_base":"../x"}""")))
        assertEquals("api/", normalizeApiBase(null))
        // A double slash or a space makes the base invalid (null); a null base falls back to
        // "api/".
        assertNull(normalizeApiBase("a//b"))
        assertNull(normalizeApiBase("a b"))
        assertEquals("https://h/v2/api/x.php", buildApiUrl("https://h/", "v2/api/", "x.php"))
        // With no stored key, only a GARI_DRIVER session counts as the same user. Otherwise the
        // stored key must equal the session's "TYPE:id", here "DIST_DRIVER:8".
        assertFalse(LocalUserData.isDifferentUser(null, session.copy(userType = "GARI_DRIVER")))
        assertTrue(LocalUserData.isDifferentUser(null, session))
        assertFalse(LocalUserData.isDifferentUser("DIST_DRIVER:8", session))
        assertTrue(LocalUserData.isDifferentUser("GARI_DRIVER:8", session))
        // A changed user clears the cached clients and the tax rate; the same user keeps them.
        val db = AppDatabase.getDatabase(context)
        runBlocking {
            db.clientDao().insertAll(listOf(ClientItem(1, "C", "", "", "")))
            TaxSettings.saveTaxRate(context, 5.0)
            // The session differs from the stored owner, so prepareFor returns true, empties the
            // clients and puts the tax rate back to 13.0.
            assertTrue(LocalUserData.prepareFor(context, session))
            assertTrue(db.clientDao().getAllClients().first().isEmpty())
            assertEquals(13.0, TaxSettings.getTaxRate(context), 0.0)
            db.clientDao().insertAll(listOf(ClientItem(1, "C", "", "", "")))
            // After the first call, the same session no longer counts as different, so the client
            // inserted again is kept.
            assertFalse(LocalUserData.prepareFor(context, session))
            assertEquals(1, db.clientDao().getAllClients().first().size)
        }
    }
}
