/*
 * Builds the per-index row lambda for a lazy clients list. Each row reads the client at its index
 * and remembers a click handler keyed on both the callback and that client, so the handler is
 * rebuilt only when either changes. The client card goes inside a full-width Card with 2dp
 * elevation.
 */
package com.example.papasapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Row content for the clients list: a clickable card per client.
internal fun ClientsItemContent(
    items: List<ClientItem>,
    onClientClick: (ClientItem) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val client = items[index]
    val handleClick = remember(onClientClick, client) {
        { onClientClick(client) }
    }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = handleClick),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        ClientItemCardContent(client)
    }
}
