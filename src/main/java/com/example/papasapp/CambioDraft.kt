/*
 * Holds one app-wide exchange draft in Compose snapshot state, so any screen reading it recomposes
 * when it changes. hasContent turns true once a client or any returned or given line exists.
 */
package com.example.papasapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object CambioDraft {
    var userKey = ""
    var client by mutableStateOf<ClientItem?>(null)
    val returned = mutableStateListOf<CambioLine>()
    val given = mutableStateListOf<CambioLine>()
    val dismissedAutoFill = mutableStateListOf<Int>()

    var isSaving by mutableStateOf(false)
    var errorMessage by mutableStateOf("")
    var successMessage by mutableStateOf("")
    var unconfirmedSave by mutableStateOf(false)
    var showUnconfirmedNotice by mutableStateOf(false)

    val hasContent: Boolean
        get() = client != null || returned.isNotEmpty() || given.isNotEmpty()

    /**
     * Keeps userKey, isSaving and successMessage, so a success notice can outlive the cleared
     * entries.
     */
    fun clearEntries() {
        client = null
        returned.clear()
        given.clear()
        dismissedAutoFill.clear()
        errorMessage = ""
        unconfirmedSave = false
        showUnconfirmedNotice = false
    }
}
