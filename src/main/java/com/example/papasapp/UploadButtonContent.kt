/*
 * Draws the inside of the upload button. While an upload runs it shows a small white spinner.
 * Otherwise it shows a bold label with the number of unsynced sales.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.UploadButtonContent(
    sales: State<List<PendingSale>>,
    isUploading: MutableState<Boolean>
) {
    // Recounted on every recomposition from the shared sales state. For example, five sales with
    // two unsynced give a count of 2.
    val pending = sales.value.count { !it.synced }
    
    if (isUploading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White
        )
    } else {
        // With two pending sales this reads "Subir Facturas (2)". When the count is zero the
        // number is left out.
        val text = if (pending > 0) "Subir Facturas ($pending)" else "Subir Facturas"
        
        Text(
            text = text,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
