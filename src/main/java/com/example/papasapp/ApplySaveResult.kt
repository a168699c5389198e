/*
 * Applies the outcome of a save attempt to the shared draft. A confirmed save clears the entries
 * and sets a success message, and a rejection shows the server's error. Any other outcome locks
 * the form as unconfirmed so the same change is not written twice.
 */
package com.example.papasapp

import org.json.JSONObject

internal fun applySaveResult(saved: Boolean, json: JSONObject?, rejected: Boolean) {
    // Saving ends in every outcome, which re-enables the controls that check isSaving.
    CambioDraft.isSaving = false
    // saved is checked first, so it wins when saved and rejected are both true.
    when {
        saved -> {
            // The change is confirmed as saved — clear only now, after confirmation.
            CambioDraft.clearEntries()
            CambioDraft.successMessage =
                "✅ ${json?.optString("message", "Cambio registrado.")}"
        }
        rejected -> {
            // The server rejected the change; show its message.
            CambioDraft.errorMessage =
                "❌ ${json?.optString("message", "No se pudo guardar el cambio.")}"
        }
        else -> {
            // Neither confirmed nor rejected: the change may have been registered.
            // Lock the form to prevent a duplicate write.
            // Vendor must verify the change in Cierre de caja -> Cambios before retrying.
            CambioDraft.unconfirmedSave = true
            // Both flags are set together. The lock and the notice always start in the same state.
            CambioDraft.showUnconfirmedNotice = true
            CambioDraft.errorMessage =
                "⚠️ No se recibió respuesta del servidor. " +
                "El cambio pudo haberse guardado. " +
                "Antes de guardar de nuevo, revise la lista de Cambios en Cierre de Caja " +
                "o el inventario del camión."
        }
    }
}
