/*
 * Confirm button of the till-close dialog. On tap it hides the dialog, raises the processing flag
 * and starts uploadAndCloseTill on an IO coroutine, passing it every shared state holder. The class
 * is itself a composable lambda, so the caller renders it by invoking it. All the state it changes
 * is MutableState owned by the caller, which sees each change on its next recomposition.
 */
package com.example.papasapp

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Botón de confirmación del diálogo de cierre de caja: oculta el diálogo,
// marca el proceso en curso y lanza el cierre en segundo plano.
internal class CloseTillConfirmButton(
    private val db: AppDatabase,
    private val context: Context,
    private val onBack: () -> Unit,
    private val hasTruckStock: Boolean,
    private val onCloseSuccess: () -> Unit,
    private val showConfirmDialog: MutableState<Boolean>,
    private val isProcessing: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val unsentSalesCount: MutableState<Int>,
    private val tillData: MutableState<OpenTillData?>,
    private val enteredTruckNumber: MutableState<String>,
    private val inventoryList: MutableState<List<InventoryItem>>,
    private val receiptText: MutableState<String>,
    private val showReceiptPreview: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The dialog is hidden and the processing flag is set on the click itself, before any
        // background work starts, so the UI reflects both at once.
        Button(
            onClick = {
                showConfirmDialog.value = false
                isProcessing.value = true
                CoroutineScope(Dispatchers.IO).launch {
                    // A new scope is created on each tap and is not tied to the composition, so
                    // the close keeps running even if this button leaves the screen. The state
                    // holders are passed by reference so the called function can update them.
                    uploadAndCloseTill(
                        db, context, hasTruckStock,
                        isProcessing, isLoading, onBack,
                        unsentSalesCount, tillData, enteredTruckNumber, inventoryList,
                        onCloseSuccess, receiptText, showReceiptPreview
                    )
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
        ) { Text("SÍ, CERRAR") }
    }
}
