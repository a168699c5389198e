/*
 * Uploads any queued sales first and, only when none are left, sends the till closure to the
 * server and builds a printable receipt. A call that finds pending sales uploads them, refreshes
 * the till totals through fetchOpenTill and returns, so the user has to confirm a second time
 * before anything is closed. The closure payload carries the truck number, the device's current
 * date and, when the truck holds stock, a product and quantity list. The server reply is routed by
 * status code on the main thread, which sets the MutableState flags the screen observes.
 */
package com.example.papasapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════
//  Subir pendientes y recargar, o cerrar caja en servidor y mostrar recibo
// ═══════════════════════════════════════════════════════════════
private suspend fun uploadAndCloseTill(
    db: AppDatabase,
    context: Context,
    hasTruckStock: Boolean,
    isProcessing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    onBack: () -> Unit,
    unsentSalesCount: MutableState<Int>,
    tillData: MutableState<OpenTillData?>,
    enteredTruckNumber: MutableState<String>,
    inventoryList: MutableState<List<InventoryItem>>,
    onCloseSuccess: () -> Unit,
    closureReceiptText: MutableState<String>,
    showClosureReceiptModal: MutableState<Boolean>
) {
    // ── 1. Subir ventas pendientes ──────────────────────────────
    val driverId = SessionManager.getDriverId(context)
    val userType = SessionManager.getUserType(context)
    // Pending sales are scoped to the current driver and user type, and the same scope is used for
    // the recount below.
    val pending = db.pendingSaleDao().getPendingSales(driverId, userType)

    if (pending.isNotEmpty()) {
        // The count is queried again after uploading instead of being read from the returned
        // message, because some uploads may fail while others succeed.
        val successMessage = uploadPendingInvoices(context)
        // Contar cuántas quedaron sin subir
        val remaining = db.pendingSaleDao().getPendingSales(
            SessionManager.getDriverId(context), SessionManager.getUserType(context)
        ).size
        // Toasts and state writes must run on the main thread, and isProcessing is cleared on both
        // branches so the screen does not stay busy.
        withContext(Dispatchers.Main) {
            isProcessing.value = false
            if (remaining > 0) {
                Toast.makeText(
                    context,
                    "❌ No se cerró la caja: hay ventas sin subir. $successMessage",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    context,
                    "✅ Ventas subidas. Revise los totales y confirme de nuevo.",
                    Toast.LENGTH_LONG
                ).show()
            }
            // Actualizar datos en pantalla con los totales ya procesados por el servidor
            fetchOpenTill(isLoading, context, db, onBack, unsentSalesCount, tillData)
        }
        // This returns even when every upload succeeded, so the closure is only sent once the user
        // has seen the refreshed totals.
        return
    }

    // ── 2. Construir payload de cierre ─────────────────────────
    val payload = JSONObject().apply {
        put("truck_number", enteredTruckNumber.value)
        put("closure_date", SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
        val items = JSONArray()
        // Without truck stock, items is still sent as an empty array rather than left out.
        if (hasTruckStock) {
            for (item in inventoryList.value) {
                val obj = JSONObject()
                obj.put("product_id", item.product_id)
                // Negative quantities are clamped, so a count of -3 is sent as 0.
                obj.put("quantity", maxOf(0, item.quantity))
                items.put(obj)
            }
        }
        put("items", items)
    }

    // ── 3. Enviar cierre al servidor ────────────────────────────
    val result = ApiHelper.makePostRequest(context, "close_till.php", payload)

    withContext(Dispatchers.Main) {
        isProcessing.value = false

        // Status codes are checked before the success flag, so a 400, 401 or 409 reply never
        // builds a receipt.
        when {
            result.statusCode == 401 -> {
                Toast.makeText(context, "Sesión expirada", Toast.LENGTH_LONG).show()
                onBack()
            }

            // A conflict is treated as an existing closure, so local data is cleared and the
            // screen exits as if the close had succeeded.
            result.statusCode == 409 -> {
                // Ya existe un cierre; limpiar locales y salir
                Toast.makeText(
                    context,
                    "ℹ️ ${result.json?.optString("message", "Ya cerrado.")}",
                    Toast.LENGTH_LONG
                ).show()
                clearLocalTillData(db)
                onCloseSuccess()
            }

            result.statusCode == 400 -> {
                Toast.makeText(
                    context,
                    "❌ ${result.json?.optString("message", "Datos inválidos.")}",
                    Toast.LENGTH_LONG
                ).show()
            }

            // This branch only runs when json is non-null and success is true, which keeps the !!
            // below from throwing.
            result.json?.optBoolean("success", false) == true -> {
                // ── Cierre exitoso: leer totales del servidor y mostrar recibo ──
                val r = result.json!!
                closureReceiptText.value = buildString {
                    appendLine("================================")
                    appendLine("       CIERRE DE CAJA")
                    appendLine("================================")
                    appendLine("ID Cierre: ${r.optInt("closure_id")}")
                    appendLine("Periodo: ${r.optString("period_start", "N/A")}")
                    appendLine("--------------------------------")
                    // The amounts are formatted with the default locale, so the decimal separator
                    // may be a comma.
                    appendLine("Total Cobrado:     ${"%.2f".format(r.parseDouble("total_sales"))}")
                    appendLine("Total Devoluciones: ${"%.2f".format(r.parseDouble("total_returns"))}")
                    appendLine("--------------------------------")
                    appendLine("TOTAL A ENTREGAR:  ${"%.2f".format(r.parseDouble("grand_total"))}")
                    // Pending credit comes from the locally loaded till data and not from this
                    // response, and the line is skipped when that data is null.
                    tillData.value?.let { td ->
                        appendLine("Crédito pendiente: ${"%.2f".format(td.totals.credit_pending)}")
                        appendLine("(sin cobrar, no se entrega)")
                    }
                    appendLine("================================")
                }
                // onCloseSuccess is not called here, so the screen stays open behind the receipt
                // modal.
                showClosureReceiptModal.value = true
            }

            else -> {
                Toast.makeText(
                    context,
                    "❌ ${result.json?.optString("message", "Error desconocido")}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
