/*
 * Looks up a pending sale's line items in the Room database by the sale's id.
 */
package com.example.papasapp

import android.content.Context

internal suspend fun loadSaleItems(
    context: Context,
    sale: PendingSale,
): List<PendingSaleItem> =
    AppDatabase.getDatabase(context).pendingSaleDao().getItemsForSale(sale.id)
