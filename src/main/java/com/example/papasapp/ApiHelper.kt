/*
 * Sends JSON requests to the backend over HttpURLConnection and returns the status code with the
 * parsed body. Every public call goes through executeRequest. Login uses the fixed root path,
 * while the other calls join the root with the session's stored API base through buildApiUrl.
 * executeRequest adds the version and bearer headers, writes the body for POSTs, reads the reply
 * and reacts to certain status codes through SessionManager and AppUpdate. Failures never throw
 * and come back with status -1.
 */
package com.example.papasapp

import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL


import org.json.JSONObject

/**
 * Shared HTTP client for backend calls. Adds the app version and auth headers,
 * treats a 401 as an expired/invalid session and a 426 as a required update.
 */
object ApiHelper {
    /** The system property papasapp.server points the app at another server, such as a local stand-in. */
    val SERVER_ROOT: String = System.getProperty("papasapp.server") ?: "https://api.server.example/"
    private const val LOGIN_PATH = "api/driver_login.php"

    /**
     * json is null when the trimmed reply is empty or an error reply's body is not JSON; statusCode
     * is -1 after any exception, paired with a locally built failure object.
     */
    data class ApiResponse(val statusCode: Int, val json: JSONObject?)

    /** Composes the full URL for a feature endpoint using the stored API base. */
    fun urlFor(context: Context, endpoint: String): String =
        buildApiUrl(SERVER_ROOT, SessionManager.getApiBase(context), endpoint)

    /** Logs in against the fixed login endpoint regardless of the stored API base. */
    fun login(context: Context, jsonBody: JSONObject): ApiResponse =
        executeRequest(context, SERVER_ROOT + LOGIN_PATH, "POST", jsonBody.toString())

    fun makePostRequest(context: Context, endpoint: String, jsonBody: JSONObject): ApiResponse =
        executeRequest(context, urlFor(context, endpoint), "POST", jsonBody.toString())

    fun makeGetRequest(context: Context, endpoint: String): ApiResponse =
        executeRequest(context, urlFor(context, endpoint), "GET", null)

    /** POST sent with a fixed-length body over a connection that is closed afterwards. */
    fun makeSingleAttemptPost(context: Context, endpoint: String, jsonBody: JSONObject): ApiResponse =
        executeRequest(context, urlFor(context, endpoint), "POST", jsonBody.toString(), true)

    /**
     * singleAttempt only has an effect for a POST with a non-null body.
     */
    private fun executeRequest(
        context: Context,
        fullUrl: String,
        method: String,
        body: String?,
        singleAttempt: Boolean = false
    ): ApiResponse {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(fullUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("X-App-Version", AppUpdate.installedVersion.toString())

            val token = SessionManager.getToken(context)
            // With a null or blank token no Authorization header is sent, so calls made before
            // login go out unauthenticated.
            if (!token.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }

            // A GET never writes a body, and a POST with a null body sends none either.
            if (method == "POST" && body != null) {
                connection.doOutput = true
                if (singleAttempt) {
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    connection.setRequestProperty("Connection", "close")
                    // The declared length is the UTF-8 byte count, not the character count: "ñ" is
                    // one character but two bytes.
                    connection.setFixedLengthStreamingMode(bytes.size)
                    connection.outputStream.use { it.write(bytes) }
                } else {
                    OutputStreamWriter(connection.outputStream, "UTF-8").use { it.write(body) }
                }
            }

            val status = connection.responseCode

            // Handled before the body is read, so an empty or unreadable body does not skip them.
            if (status == 426) {
                // The server rejected this app version; flag that an update is required.
                AppUpdate.markRequiredByServer()
            }

            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                SessionManager.expireSession(context)
                Log.d("ApiHelper", "Token expired or invalid. Session cleared.")
            }

            // errorStream is null for an error status without a body; below 400 the code falls
            // back to inputStream, and an error reply without a body reads as empty.
            val stream = if (status in 200..299) connection.inputStream else (connection.errorStream ?: if (status < 400) connection.inputStream else null)
            val text = stream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() }.trim() }.orEmpty()
            // A 2xx reply that is not a JSON object makes JSONObject throw, so the call returns -1
            // even though the server answered; an error reply's non-JSON body reads as null.
            val json = if (text.isEmpty()) null else if (status in 200..299) JSONObject(text) else runCatching { JSONObject(text) }.getOrNull()

            ApiResponse(status, json)
        } catch (e: Exception) {
            Log.e("ApiHelper", "Network error: ${e.message}")
            // The object has the same success and message keys a caller would read from a server
            // reply.
            ApiResponse(-1, JSONObject().put("success", false).put("message", "Error de conexión: ${e.message}"))
        } finally {
            // Runs on both success and failure, releasing the connection every time.
            connection?.disconnect()
        }
    }
}
