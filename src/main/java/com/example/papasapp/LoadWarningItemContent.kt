/*
 * Shows the current load warning as a lazy-list item in the theme's error colour at 13sp. It
 * renders a Text even when the warning string is empty.
 */
package com.example.papasapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.LoadWarningItemContent(
    loadWarning: MutableState<String>,
) {
    Text(
        text = loadWarning.value,
        color = MaterialTheme.colorScheme.error,
        fontSize = 13.sp
    )
}
