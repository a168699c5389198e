package com.example.papasapp

import org.json.JSONObject

// User types the app distinguishes.
const val USER_GARI_DRIVER = "GARI_DRIVER"
const val USER_DIST_DRIVER = "DIST_DRIVER"
const val USER_DELIVERY = "DELIVERY"

// Qualifies a driver id with its user type, so equal ids of different user
// types give different keys.
fun userKey(userType: String, driverId: Int): String = "$userType:$driverId"

fun normalizeUserType(raw: String?): String {
    val text = raw?.trim()
    return if (text.isNullOrEmpty()) USER_GARI_DRIVER else text
}

// Responses without an api_base fall back to this value.
const val DEFAULT_API_BASE = "api/"

// Returns null when a path segment is empty, "." or "..", or holds characters
// other than letters, digits, '_' and '-'.
fun normalizeApiBase(raw: String?): String? {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return DEFAULT_API_BASE
    val base = text.trim('/')
    if (base.isEmpty()) return null
    for (part in base.split('/')) {
        if (part.isEmpty() || part == "." || part == "..") return null
        if (!part.all { ch -> ch.isLetterOrDigit() || ch == '_' || ch == '-' }) return null
    }
    return "$base/"
}

private fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key, "").trim()

// Returns null when api_base is malformed.
fun parseLoginSession(json: JSONObject): LoginSession? {
    val apiBase = normalizeApiBase(if (json.isNull("api_base")) null else json.optString("api_base")) ?: return null
    val businessJson = json.optJSONObject("business")
    val business = businessJson?.let {
        Business(it.text("name"), it.text("legal_id"), it.text("phone"), it.text("address"))
    }
    return LoginSession(
        json.optInt("driver_id", 0),
        json.optString("name", "Chofer"),
        if (json.has("token") && !json.isNull("token")) json.optString("token") else null,
        normalizeUserType(if (json.isNull("user_type")) null else json.optString("user_type")),
        apiBase,
        business
    )
}

// Joins serverRoot, an already normalized apiBase and the endpoint.
fun buildApiUrl(serverRoot: String, apiBase: String, endpoint: String): String =
    serverRoot + apiBase + endpoint
