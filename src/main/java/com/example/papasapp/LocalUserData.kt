/*
 * Records which user's data this device holds offline, in a private SharedPreferences key, and
 * gates logins on it. adoptExistingSession seeds that key from a session that is already live.
 * prepareFor runs at login: it refuses the login while other users' sales are unsent, clears
 * cached inventory, clients, tier prices, master products and tax settings when the user changed,
 * and then stores the new key. isDifferentUser holds the comparison rule both of them rely on.
 *
 * Holds the message that LocalUserData.LoginRefused carries when another user's sales are still
 * unsent.
 */
package com.example.papasapp

import android.content.Context
import android.content.SharedPreferences
import androidx.room.withTransaction

object LocalUserData {

    private const val PREFS_NAME = "gari_app_state"
    private const val KEY_LAST_USER = "last_user_key"

    /** Thrown when a login must be blocked because of pending sales. */
    class LoginRefused(message: String) : Exception(message)

    /**
     * Decides whether [session] is a different user than the one whose data
     * this device still remembers offline, compared by [userKey].
     *
     * A null [previousUserKey] counts as the same user only for a driver login.
     */
    fun isDifferentUser(previousUserKey: String?, session: LoginSession): Boolean =
        if (previousUserKey == null) {
            /**
             * With no stored key, a driver counts as the same user and any other user type as a
             * change, so a non-driver login on a fresh device also clears the cache.
             */
            session.userType != "GARI_DRIVER"
        } else {
            previousUserKey != session.userKey
        }

    /**
     * Seeds the user memory from the live session when none is stored yet.
     * No-op when not logged in and when memory already exists.
     */
    fun adoptExistingSession(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An existing memory always wins, so this never overwrites a stored key.
        if (prefs.getString(KEY_LAST_USER, null) != null) return
        if (!SessionManager.isLoggedIn(context)) return
        val adopted = userKey(
            SessionManager.getUserType(context),
            SessionManager.getDriverId(context)
        )
        // apply writes asynchronously, unlike the commit at the end of prepareFor.
        prefs.edit().putString(KEY_LAST_USER, adopted).apply()
    }

    /**
     * Refuses the login while sales of other users are still unsent. When the
     * user changed, clears the cached offline data. Returns whether it changed.
     */
    @Throws(LoginRefused::class)
    suspend fun prepareFor(context: Context, session: LoginSession): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val db = AppDatabase.getDatabase(context)
        val dao = db.pendingSaleDao()

        // Block the login while other users' sales are still unsent.
        val othersPending = dao.countUnsentOfOtherUsers(
            session.driverId,
            session.userType
        )
        // This runs before any clearing, so a refused login leaves the cached data and the stored
        // key as they were.
        if (othersPending > 0) {
            throw LoginRefused(UNSENT_FROM_PREVIOUS_USER)
        }

        // Without a stored memory, the old sales of this device tell whose
        // data is stored.
        val last = prefs.getString(KEY_LAST_USER, null)
            ?: dao.lastDriverIdOfOldSales()?.let {
                // The fallback assumes old sales belong to a driver. When there are none, last
                // stays null.
                userKey("GARI_DRIVER", it)
            }

        val differentUser = isDifferentUser(last, session)
        if (differentUser) {
            // pending_sales is not cleared.
            db.withTransaction {
                // The transaction makes these four clears all-or-nothing.
                db.inventoryDao().clearAll()
                db.clientDao().clearAll()
                db.tierPriceDao().clearAll()
                db.masterProductDao().clearAll()
            }
            TaxSettings.clear(context)
        }

        // Written synchronously.
        prefs.edit().putString(KEY_LAST_USER, session.userKey).commit()
        return differentUser
    }
}

const val UNSENT_FROM_PREVIOUS_USER =
    "Hay ventas pendientes de enviar del usuario anterior. " +
        "Conéctese a internet para enviarlas antes de cambiar de usuario."
