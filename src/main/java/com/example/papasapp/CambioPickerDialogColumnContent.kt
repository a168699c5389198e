/*
 * Renders the body of a searchable picker dialog: a bold title, a single-line search field bound
 * to the caller's query state, then either an empty-state message or a lazy list of entries, and a
 * dismiss button. Nothing is filtered here. Typing only writes query.value, and the caller must
 * recompute filtered from entries. Picking a row and dismissing are forwarded unchanged to onPick
 * and onDismiss.
 */
package com.example.papasapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of the picker dialog: title, search field, filtered list and dismiss button.
@Composable
internal fun ColumnScope.CambioPickerDialogColumnContent(
    title: String,
    filtered: List<PickerEntry>,
    entries: List<PickerEntry>,
    emptyText: String,
    onPick: (PickerEntry) -> Unit,
    onDismiss: () -> Unit,
    query: MutableState<String>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar") },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The message depends on why nothing is shown. With no entries at all, emptyText is used.
        // If entries exist but the query matches none (say 5 entries and no match), "Sin
        // resultados." is shown instead.
        if (filtered.isEmpty()) {
            Text(
                text = if (entries.isEmpty()) emptyText else "Sin resultados.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 16.dp)
            )
        } else {
            // The height is capped at 300dp so a long list scrolls inside the card instead of
            // stretching it. Rows are keyed by id, so ids must be unique within filtered, or the
            // lazy list fails.
            LazyColumn(
                modifier = Modifier.heightIn(max = 300.dp),
                content = {
                    items(
                        count = filtered.size,
                        key = { filtered[it].id },
                        itemContent = { idx ->
                            CambioPickerEntryItem(p = filtered[idx], onPick = onPick)
                        }
                    )
                }
            )
        }
        // Modifier.align comes from the inner Column's scope, so the button sits at the card's
        // right edge below the list or the message.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.End),
            content = { Text("Cerrar") }
        )
    }
}

// One tappable row of the picker: the title and, when present, the subtitle.
@Composable
private fun CambioPickerEntryItem(p: PickerEntry, onPick: (PickerEntry) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().clickable { onPick(p) }.padding(vertical = 10.dp)) {
        Text(p.title, fontSize = 15.sp)
        if (p.subtitle.isNotEmpty()) Text(p.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}
