/*
 * Persists the logged-in session in encrypted shared preferences and reads it back one field at a
 * time. Every call opens the same preference file through getEncryptedPrefs. saveSession writes
 * all keys in one edit, clearSession wipes them, and the getters fall back to defaults when a key
 * is absent. expireSession clears storage and bumps sessionExpiredCount, a flow that collectors
 * can watch to react to a forced logout. isLoggedIn depends only on the driver id key that
 * saveSession always writes.
 */
package com.example.papasapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object SessionManager {
    private const val PREFS_NAME = "gari_app_secure_prefs"
    private const val KEY_DRIVER_ID = "driver_id"
    private const val KEY_DRIVER_NAME = "driver_name"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_TYPE = "user_type"
    private const val KEY_API_BASE = "api_base"
    private const val KEY_BUSINESS_NAME = "business_name"
    private const val KEY_BUSINESS_LEGAL_ID = "business_legal_id"
    private const val KEY_BUSINESS_PHONE = "business_phone"
    private const val KEY_BUSINESS_ADDRESS = "business_address"

    /**
     * Holds a count rather than a flag, so each expiry emits a new distinct value even after an
     * earlier one was seen; it starts at 0.
     */
    val sessionExpiredCount = MutableStateFlow(0)

    /**
     * Key names are encrypted deterministically with AES-256 SIV, so lookups by key still match,
     * while values use AES-256 GCM under a master key.
     */
    private fun getEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Guarda la sesión en SharedPreferences cifradas
     */
    fun saveSession(context: Context, session: LoginSession) {
        val prefs = getEncryptedPrefs(context)
        // All puts and removes in this block are applied together as one batch.
        prefs.edit {
            putInt(KEY_DRIVER_ID, session.driverId)
            putString(KEY_DRIVER_NAME, session.name)
            // Solo guardamos el token si no es nulo;
            // si lo es, se elimina el de sesiones anteriores.
            if (session.token != null) {
                putString(KEY_TOKEN, session.token)
            } else {
                remove(KEY_TOKEN)
            }
            putString(KEY_USER_TYPE, session.userType)
            putString(KEY_API_BASE, session.apiBase)
            // The four business fields are written together or all removed, so no stale fields
            // from an earlier business survive.
            val b = session.business
            if (b != null) {
                putString(KEY_BUSINESS_NAME, b.name)
                putString(KEY_BUSINESS_LEGAL_ID, b.legalId)
                putString(KEY_BUSINESS_PHONE, b.phone)
                putString(KEY_BUSINESS_ADDRESS, b.address)
            } else {
                remove(KEY_BUSINESS_NAME)
                remove(KEY_BUSINESS_LEGAL_ID)
                remove(KEY_BUSINESS_PHONE)
                remove(KEY_BUSINESS_ADDRESS)
            }
        }
    }

    /**
     * Borra la sesión local (Logout)
     */
    fun clearSession(context: Context) {
        val prefs = getEncryptedPrefs(context)
        prefs.edit {
            // Removes every key in the file, including api base and business, so isLoggedIn turns
            // false and every getter returns its default.
            clear()
        }
    }

    fun expireSession(context: Context) {
        clearSession(context)
        // Increments atomically: the first expiry turns 0 into 1, the next into 2.
        sessionExpiredCount.update { it + 1 }
    }

    // --- Getters ---

    fun isLoggedIn(context: Context): Boolean {
        val prefs = getEncryptedPrefs(context)
        return prefs.contains(KEY_DRIVER_ID)
    }

    fun getDriverId(context: Context): Int {
        val prefs = getEncryptedPrefs(context)
        // Returns 0 when no session has been saved.
        return prefs.getInt(KEY_DRIVER_ID, 0)
    }

    fun getDriverName(context: Context): String {
        val prefs = getEncryptedPrefs(context)
        return prefs.getString(KEY_DRIVER_NAME, "Chofer") ?: "Chofer"
    }

    fun getToken(context: Context): String? {
        val prefs = getEncryptedPrefs(context)
        return prefs.getString(KEY_TOKEN, null)
    }

    fun getUserType(context: Context): String {
        val prefs = getEncryptedPrefs(context)
        return normalizeUserType(prefs.getString(KEY_USER_TYPE, null))
    }

    fun getApiBase(context: Context): String {
        val prefs = getEncryptedPrefs(context)
        // When normalizeApiBase yields null, including for a missing key, the relative default
        // "api/" is returned.
        return normalizeApiBase(prefs.getString(KEY_API_BASE, null)) ?: "api/"
    }

    fun getBusiness(context: Context): Business? {
        val prefs = getEncryptedPrefs(context)
        // Only the name key decides whether a business exists; a missing legal id, phone or
        // address becomes an empty string.
        val name = prefs.getString(KEY_BUSINESS_NAME, null) ?: return null
        return Business(
            name = name,
            legalId = prefs.getString(KEY_BUSINESS_LEGAL_ID, "") ?: "",
            phone = prefs.getString(KEY_BUSINESS_PHONE, "") ?: "",
            address = prefs.getString(KEY_BUSINESS_ADDRESS, "") ?: "",
        )
    }
}
