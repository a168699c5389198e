package com.example.papasapp

/**
 * Everything we need to know about an account after a successful login.
 */
data class LoginSession(
    val driverId: Int,
    val name: String,
    val token: String?,
    val userType: String,
    val apiBase: String,
    val business: Business?
) {
    /**
     * Identifier of whoever owns the data cached on this device.
     */
    val userKey: String get() = userKey(userType, driverId)
}
