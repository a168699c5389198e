/*
 * A full-width outlined button inside a lazy-list item that opens the client picker by setting
 * showClientPicker to true. It is disabled while CambioDraft.isSaving is set, so the client cannot
 * be changed mid-save.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
private fun LazyItemScope.ClientPickerButtonContent(
    showClientPicker: MutableState<Boolean>,
) {
    OutlinedButton(
        onClick = { showClientPicker.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = !CambioDraft.isSaving
    ) {
        Text(CambioDraft.client?.name ?: "Seleccionar cliente", modifier = Modifier.weight(1f))
        Icon(Icons.Default.ArrowDropDown, null)
    }
}
