/*
 * The app's version, sent with every request, and the flag the server raises (HTTP 426) when
 * that version may no longer be used. The launcher shows a blocking notice once it is raised.
 */
package com.example.papasapp

import kotlinx.coroutines.flow.MutableStateFlow

object AppUpdate {
    /** Same number as android:versionCode in the manifest. */
    val installedVersion: Int = 1

    val isUpdateRequired = MutableStateFlow(false)

    fun markRequiredByServer() {
        isUpdateRequired.value = true
    }
}
