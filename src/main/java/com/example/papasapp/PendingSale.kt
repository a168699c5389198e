/*
 * Defines the Room row for a sale captured on the device. It holds the totals, the tax split, the
 * location, and the upload and credit-payment state that PendingSaleDao reads and updates. The
 * sale's line items live in a separate table keyed back to id.
 *
 * Payment-type values stored in PendingSale.payment_type and matched by DAO queries.
 */
package com.example.papasapp

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id defaults to 0 so Room's autoGenerate assigns the key on insert. isUnpaidCredit is computed on
 * each read: payment_type CREDITO with is_paid false gives true, while EFECTIVO always gives
 * false.
 */
@Entity(tableName = "pending_sales")
data class PendingSale(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val client_id: Int,
    val total: Double,
    val latitude: Double?,
    val longitude: Double?,
    val created_at: String,
    /** true → factura enviada al servidor. false → pendiente de subir. */
    val synced: Boolean = false,
    val driver_id: Int? = null,
    val client_name: String = "",
    /** 1=con impuestos, 0=sin impuestos */
    val is_tax: Int = 0,
    val subtotal: Double = 0.0,
    val tax_rate: Double = 0.0,
    val tax_amount: Double = 0.0,
    /** Tipo de pago, p. ej. [PAYMENT_EFECTIVO] o [PAYMENT_CREDITO]. */
    val payment_type: String = PAYMENT_EFECTIVO,
    /** ID de la factura en el servidor una vez subida */
    val order_id: Int? = null,
    /** true cuando es CREDITO y ya fue marcada como pagada */
    val is_paid: Boolean = false,
    /** Fecha en que se marcó el pago */
    val paid_at: String? = null,
    /** Tipo de usuario al que pertenece la venta. Por defecto "GARI_DRIVER". */
    val user_type: String = "GARI_DRIVER",
    /** Encabezado de la factura capturado en el momento de la venta; null si no hay. */
    val header_lines: String? = null
) {
    /** Venta a CREDITO que aún no ha sido pagada. */
    val isUnpaidCredit: Boolean get() = payment_type == PAYMENT_CREDITO && !is_paid
}

const val PAYMENT_EFECTIVO = "EFECTIVO"

const val PAYMENT_CREDITO = "CREDITO"
