/*
 * The smaller pieces of the till-closing list: the summary and totals cards built from the
 * server's TillTotals, the note about which amounts are informational, the section headers with
 * their counts, the collection and return rows, and the message shown when the till has no
 * movements. Amounts use "%.2f" in the default locale, like the sale rows.
 */
package com.example.papasapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Resumen de la caja: cantidad de movimientos de cada tipo.
@Composable
fun TillSummary(data: OpenTillData) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF27293D))
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("📋 Resumen", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Ventas: ${data.totals.sales_count}", color = Color(0xFFD1D5DB), fontSize = 14.sp)
            Text("Cobros: ${data.totals.collections_count}", color = Color(0xFFD1D5DB), fontSize = 14.sp)
            Text("Devoluciones: ${data.totals.returns_count}", color = Color(0xFFD1D5DB), fontSize = 14.sp)
            Text("Cambios: ${data.exchanges.size}", color = Color(0xFFD1D5DB), fontSize = 14.sp)
        }
    }
}

// Totales de la caja tal como los envía el servidor.
@Composable
fun TillTotals(data: OpenTillData) {
    val t = data.totals
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF27293D))
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Total ventas: ₡${"%.2f".format(t.total_sales)}", color = Color.White, fontSize = 14.sp)
            Text("Total cobros: ₡${"%.2f".format(t.total_collections)}", color = Color.White, fontSize = 14.sp)
            Text("Total devoluciones: ₡${"%.2f".format(t.total_returns)}", color = Color.White, fontSize = 14.sp)
            Text("Crédito pendiente: ₡${"%.2f".format(t.credit_pending)}", color = Color(0xFFFDBA74), fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                "TOTAL A ENTREGAR: ₡${"%.2f".format(t.grand_total)}",
                color = Color(0xFF10B981),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Nota: el crédito pendiente es informativo y no forma parte del dinero a entregar.
@Composable
fun InformationalCashNote() {
    Text(
        "ℹ️ El crédito pendiente es informativo: no se cobra ni se entrega al cerrar la caja.",
        color = Color(0xFF9CA3AF),
        fontSize = 12.sp,
        fontStyle = FontStyle.Italic
    )
}

@Composable
fun LazyItemScope.SalesHeader(data: OpenTillData) {
    Spacer(Modifier.height(8.dp))
    Text("🧾 Ventas (${data.sales.size}):", color = Color(0xFF9CA3AF), fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

@Composable
fun LazyItemScope.CollectionsHeader(data: OpenTillData) {
    Spacer(Modifier.height(8.dp))
    Text("💵 Cobros (${data.collections.size}):", color = Color(0xFF9CA3AF), fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

@Composable
fun LazyItemScope.ReturnsHeader(data: OpenTillData) {
    Spacer(Modifier.height(8.dp))
    Text("↩️ Devoluciones (${data.returns.size}):", color = Color(0xFF9CA3AF), fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

// Cobro de un crédito: cliente y fecha de pago a la izquierda, monto a la derecha.
@Composable
fun CollectionRow(collection: TillCollection) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            Text(collection.client_name, color = Color.White, fontSize = 14.sp)
            Text("Pagado: ${collection.paid_at}", color = Color.Gray, fontSize = 12.sp)
        }
        Text("₡${"%.2f".format(collection.total)}", color = Color(0xFF10B981), fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

// Devolución: cliente, fecha y estado (con el pedido si lo tiene) y su valor.
@Composable
fun ReturnRow(ret: TillReturn) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            Text(ret.client_name, color = Color.White, fontSize = 14.sp)
            Text(ret.created_at, color = Color.Gray, fontSize = 12.sp)
            Text(
                if (ret.order_id != null) "${ret.status} · Pedido #${ret.order_id}" else ret.status,
                color = Color(0xFF9CA3AF),
                fontSize = 12.sp
            )
        }
        Text("₡${"%.2f".format(ret.total_value)}", color = Color(0xFFF87171), fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun EmptyStateMessage() {
    Text(
        "No hay movimientos en esta caja.",
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = Color(0xFF9CA3AF),
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}
