/*
 * Renders a text button in a lazy list item that opens the given-product picker by setting the
 * shared flag to true. The button is disabled while the draft is saving.
 */
package com.example.papasapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class GivenPickerButtonItem(
    private val showGivenPicker: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {



        TextButton(
            onClick = {
                showGivenPicker.value = true
            },
            enabled = !CambioDraft.isSaving,
            content = { Text("Agregar producto entregado") }
        )



    }
}
