/*
 * Reads and writes sales and their items, almost always filtered by the pair driver_id and
 * user_type. A sale is written with insertSale, whose returned row id becomes sale_id for
 * insertItems. getPendingSales returns unsent rows oldest first, and markAsUploaded flips synced
 * and stores the server order_id. findByOrderId, countByOrderId and getUploadedCreditSales then
 * locate invoices by that order_id, while setPaidStatus records credit payments.
 */
package com.example.papasapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation. In countUnsentOfOtherUsers, IS NOT is null-aware, so unsent
 * rows with a null driver_id are counted as another user's instead of being dropped by the
 * comparison.
 */
@Dao
interface PendingSaleDao {

    /** Todas las ventas de un usuario según user_type, más recientes primero. */
    @Query("""
        SELECT * FROM pending_sales
        WHERE driver_id = :driverId AND user_type = :userType
        ORDER BY created_at DESC
    """)
    /**
     * Returns a Flow that Room re-emits whenever pending_sales changes. created_at is compared as
     * text, so the ordering follows the string form of the dates.
     */
    fun getSalesForDriver(driverId: Int, userType: String): Flow<List<PendingSale>>

    /** Ventas no enviadas del usuario/tipo. */
    @Query("SELECT * FROM pending_sales WHERE driver_id = :driverId AND user_type = :userType AND synced = 0 ORDER BY created_at ASC")
    suspend fun getPendingSales(driverId: Int, userType: String): List<PendingSale>

    /** Cantidad de ventas pendientes sin enviar de otros usuarios/tipos. */
    @Query("SELECT COUNT(*) FROM pending_sales WHERE synced = 0 AND (driver_id IS NOT :driverId OR user_type != :userType)")
    suspend fun countUnsentOfOtherUsers(driverId: Int, userType: String): Int

    /** El último driver_id con ventas guardadas. */
    @Query("SELECT driver_id FROM pending_sales WHERE driver_id IS NOT NULL ORDER BY created_at DESC LIMIT 1")
    suspend fun lastDriverIdOfOldSales(): Int?

    @Query("SELECT * FROM pending_sale_items WHERE sale_id = :saleId")
    suspend fun getItemsForSale(saleId: Int): List<PendingSaleItem>

    /**
     * Returns the generated row id. The sale must be inserted first because its items reference it
     * through the foreign key.
     */
    @Insert
    suspend fun insertSale(sale: PendingSale): Long

    /**
     * Each item's sale_id must match an existing sale, or the foreign key aborts the insert.
     */
    @Insert
    suspend fun insertItems(items: List<PendingSaleItem>)

    /** Marca la venta como enviada. También guarda el order_id del servidor si viene. */
    @Query("UPDATE pending_sales SET synced = 1, order_id = :orderId WHERE id = :saleId")
    suspend fun markAsUploaded(saleId: Int, orderId: Int?)

    /** Recupera una venta específica por id. */
    @Query("SELECT * FROM pending_sales WHERE id = :saleId")
    suspend fun getSaleById(saleId: Int): PendingSale?

    /** Actualiza lat/long de una venta. */
    @Query("UPDATE pending_sales SET latitude = :lat, longitude = :lon WHERE id = :saleId")
    suspend fun updateSaleLocation(saleId: Int, lat: Double, lon: Double)

    /** Cuenta facturas con el orderId dado para el usuario/tipo. */
    @Query("SELECT COUNT(*) FROM pending_sales WHERE order_id = :orderId AND driver_id = :driverId AND user_type = :userType")
    suspend fun countByOrderId(orderId: Int, driverId: Int, userType: String): Int

    /** Busca la factura con ese orderId — devuelve una o null. */
    @Query("SELECT * FROM pending_sales WHERE order_id = :orderId AND driver_id = :driverId AND user_type = :userType LIMIT 1")
    suspend fun findByOrderId(orderId: Int, driverId: Int, userType: String): PendingSale?

    /** Marca un CREDITO como pagado (o lo desmarca) y guarda [paidAt]. */
    @Query("UPDATE pending_sales SET is_paid = :isPaid, paid_at = :paidAt WHERE id = :saleId")
    suspend fun setPaidStatus(saleId: Int, isPaid: Boolean, paidAt: String?)

    /** Ventas a CREDITO ya enviadas y marcadas como pagadas. */
    @Query("""
        SELECT * FROM pending_sales
        WHERE driver_id = :driverId AND user_type = :userType
          AND synced = 1
          AND payment_type = 'CREDITO' AND is_paid = 1
          AND order_id IS NOT NULL
    """)
    /**
     * The literal 'CREDITO' must stay equal to PAYMENT_CREDITO. Rows without an order_id are
     * excluded even when they are marked paid.
     */
    suspend fun getUploadedCreditSales(driverId: Int, userType: String): List<PendingSale>
}
