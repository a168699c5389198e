/*
 * Logs in, turns the server reply into either a session or one error text, and then publishes the
 * result on the main thread. Everything before the final switch runs in the caller's coroutine
 * context.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hace el login y, si sale bien, deja el telefono listo para ese usuario
 * antes de llamar a [onLoginSuccess] en el hilo principal.
 *
 * Primero se llama a [LocalUserData.prepareFor]; recien despues se guarda la
 * sesion y, para repartidores, se bajan los clientes y el inventario. Si el
 * login se rechaza via [LocalUserData.LoginRefused], se muestra ese mensaje
 * al usuario.
 */
suspend fun performLogin(
    context: Context,
    loginBody: JSONObject,
    onLoginSuccess: (LoginSession) -> Unit,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    val response = ApiHelper.login(context, loginBody)

    var session: LoginSession? = null
    // Every branch yields a string. An empty string appears only on the path that also assigns
    // session.
    val errorToShow: String = when {
        // A reply needs both HTTP 200 and a true success flag. A 200 with success false goes to
        // the else branch and shows the server's message.
        response.statusCode == 200 && response.json?.optBoolean("success", false) == true -> {
            val json = response.json
            val s = parseLoginSession(json)
            if (s == null) {
                "Respuesta del servidor no válida. Avise a la oficina."
            } else {
                try {
                    LocalUserData.prepareFor(context, s)
                    SessionManager.saveSession(context, s)
                    if (s.userType == "GARI_DRIVER" || s.userType == "DIST_DRIVER") {
                        // Each download swallows its own failure, so a clients error does not stop
                        // the inventory attempt or the login.
                        try { downloadClients(context, s.driverId) } catch (_: Exception) {}
                        try { downloadInventory(context, s.driverId) } catch (_: Exception) {}
                    }
                    // Set only after the steps above finish without throwing, so a failure in
                    // saveSession leaves session null and shows the error.
                    session = s
                    ""
                } catch (e: LocalUserData.LoginRefused) {
                    // El telefono tiene ventas pendientes de otro usuario: no hay login.
                    e.message ?: "Hay ventas pendientes de enviar del usuario anterior. Conéctese a internet para enviarlas antes de cambiar de usuario."
                } catch (e: Exception) {
                    "No se pudieron preparar los datos del teléfono: ${e.message}"
                }
            }
        }
        else -> {
            val json = response.json
            // A missing body gives "Error de conexión", and a body without a message gives "Error
            // desconocido".
            json?.optString("message", "Error desconocido") ?: "Error de conexión"
        }
    }
    withContext(Dispatchers.Main) {
        if (session != null) {
            onLoginSuccess(session)
        } else {
            errorMessage.value = errorToShow
        }
        // Cleared on both success and failure.
        isLoading.value = false
    }
}
