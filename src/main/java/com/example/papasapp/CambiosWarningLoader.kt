/*
 * Refreshes inventory, master products and, when needed, clients from the server, then returns the
 * warning text the changes screen shows. Any download that throws is treated as a failure instead
 * of propagating.
 */
package com.example.papasapp

import android.content.Context

import kotlinx.coroutines.flow.first

suspend fun loadCambiosWarning(
    context: Context,
    driverId: Int,
    db: AppDatabase
): String {
    val inventory = try {
        // A result that does not start with the marker character counts as a failed download.
        downloadInventory(context = context, driverId = driverId).startsWith("\u2705")
    } catch (e: Exception) {
        false
    }

    val master = try {
        downloadMasterProducts(context = context)
    } catch (e: Exception) {
        false
    }

    // Clients are fetched only when the local table is empty. The result is ignored and never
    // affects the warning.
    if (db.clientDao().getAllClients().first().isEmpty()) {
        try {
            downloadClients(context = context, driverId = driverId)
        } catch (e: Exception) {
        }
    }

    // An empty string means no warning. Both inventory and master must succeed.
    return if (inventory && master) {
        ""
    } else {
        "No se pudo actualizar desde el servidor. Se muestran los últimos datos guardados."
    }
}
