/*
 * Draws a text button that clears the shared showFailed flag. It is disabled while isSending is
 * true, so the flag cannot be cleared during a send.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DeliveryCancelDismissButton(
    showFailed: MutableState<Boolean>,
    isSending: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
) {
    TextButton(
        onClick = { showFailed.value = false },
        enabled = !isSending.value,
        content = content
    )
}
