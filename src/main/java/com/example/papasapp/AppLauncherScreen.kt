/*
 * The start of the app: a blocking notice once the server asked for an update, the login form
 * while nobody is logged in, and otherwise the home menu for the user type with the screen chosen
 * from it. A forced logout (sessionExpiredCount) brings the login form back.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AppLauncherScreen() {
    val context = LocalContext.current
    // The count's value is never read; it only serves as the LaunchedEffect key below, so every
    // change reruns that effect.
    val expiredCount by SessionManager.sessionExpiredCount.collectAsState()
    // AppUpdate only ever sets this to true, and the when below checks it first, so once raised
    // the notice replaces login and home for the rest of the process.
    val updateRequired by AppUpdate.isUpdateRequired.collectAsState()
    // remember seeds the flag once from the stored session; after recreation it is read from
    // SessionManager again, so it stays in step with what is stored.
    var loggedIn by remember { mutableStateOf(SessionManager.isLoggedIn(context)) }
    // Each expiry clears the stored session, so reading it again brings the login form back.
    LaunchedEffect(expiredCount) { loggedIn = SessionManager.isLoggedIn(context) }

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The branch order sets priority: update notice, then login, then home. A session that
            // is still stored does not get past a required update.
            when {
                updateRequired -> UpdateRequiredNotice()
                // The LoginSession argument is ignored here; HomeScreen reads the user type and
                // name from SessionManager instead.
                !loggedIn -> LoginScreen(onLoginSuccess = { loggedIn = true })
                else -> HomeScreen(onLogout = {
                    SessionManager.clearSession(context)
                    loggedIn = false
                })
            }
        }
    }
}

@Composable
private fun UpdateRequiredNotice() {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Actualización requerida", style = MaterialTheme.typography.headlineSmall)
        Text("Esta versión de la app ya no se puede usar. Instale la versión nueva para continuar.")
    }
}

@Composable
private fun LoginScreen(onLoginSuccess: (LoginSession) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Username and password survive rotation through rememberSaveable, while errorMessage and
    // isLoading are plain remember and reset on recreation.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // These are kept as MutableState objects, not delegated vars, because the holders themselves
    // are passed to performLogin so it can update them from the IO coroutine.
    val errorMessage = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CompanyReceiptHeader(ReceiptHeading(listOf("Iniciar sesión"), true))
        OutlinedTextField(
            value = username, onValueChange = { username = it },
            label = { Text("Usuario") }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        if (errorMessage.value.isNotEmpty()) {
            Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
        }
        // While loading, the spinner replaces the button, which stops a second submit until
        // performLogin clears isLoading.
        if (isLoading.value) {
            CircularProgressIndicator()
        } else {
            // isBlank rejects whitespace-only input too. Only the username is trimmed, so " ana "
            // is sent as "ana" while the password goes exactly as typed.
            Button(onClick = {
                if (username.isBlank() || password.isBlank()) {
                    errorMessage.value = "Ingrese usuario y contraseña."
                    return@Button
                }
                errorMessage.value = ""
                isLoading.value = true
                val body = JSONObject().put("username", username.trim()).put("password", password)
                scope.launch(Dispatchers.IO) {
                    performLogin(context, body, onLoginSuccess, errorMessage, isLoading)
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Ingresar") }
        }
    }
}

@Composable
private fun HomeScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    // remember reads the user type and name once per entry into HomeScreen, not on every
    // recomposition.
    val userType = remember { SessionManager.getUserType(context) }
    val name = remember { SessionManager.getDriverName(context) }
    // An empty string means the menu. Any key not matched by the branches below also falls to the
    // menu, and rememberSaveable keeps the chosen screen across rotation.
    var screen by rememberSaveable { mutableStateOf("") }
    // Each screen gets this as its back action; the till screen also calls it after a successful
    // close.
    val home = { screen = "" }

    when (screen) {
        "clients" -> ClientsScreen(onBack = home)
        "inventory" -> InventoryScreen(onBack = home)
        "history" -> SaleHistoryScreen(onBack = home, onPaymentRecorded = { })
        "cambios" -> CambiosScreen(onBack = home)
        "till" -> CloseTillScreen(onBack = home, onCloseSuccess = home)
        "deliveries" -> DeliveriesScreen(onBack = home, onDeliveryCompleted = { })
        else -> Column(
            modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Hola, $name", style = MaterialTheme.typography.headlineSmall)
            // Delivery users get only the deliveries entry, and every other user type gets the
            // five sales screens. Each key must match a branch of the when above or the tap just
            // shows the menu again.
            val entries = if (userType == USER_DELIVERY) {
                listOf("deliveries" to "Entregas")
            } else {
                listOf(
                    "clients" to "Clientes y venta",
                    "inventory" to "Inventario",
                    "history" to "Historial de ventas",
                    "cambios" to "Cambios",
                    "till" to "Cierre de caja"
                )
            }
            entries.forEach { (key, label) ->
                Button(onClick = { screen = key }, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Cerrar sesión") }
        }
    }
}
