/*
 * Shows one payment option as bold 16sp row text, marking the chosen one.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PaymentOptionLabel(
    selected: Boolean,
    option: String
){
    Text(
        text = if (selected) "✓ ${paymentLabel(option)}" else paymentLabel(option),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
