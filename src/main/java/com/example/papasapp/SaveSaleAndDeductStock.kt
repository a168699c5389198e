/*
 * Saves a sale offline and then deducts its cart from stock, handing the new id and the built
 * items back through the saleId and saleItems holders.
 */
package com.example.papasapp

import kotlin.jvm.internal.Ref

internal suspend fun saveSaleAndDeductStock(
    saleId: Ref.IntRef,
    pendingSaleDao: PendingSaleDao,
    sale: PendingSale,
    saleItems: Ref.ObjectRef<List<PendingSaleItem>>,
    cart: List<CartItem>,
    db: AppDatabase
) {
    // Items must be built after this insert, because each one carries the generated id as
    // sale_id.
    saleId.element = pendingSaleDao.insertSale(sale).toInt()
    saleItems.element = cart.map { item ->
        PendingSaleItem(
            sale_id = saleId.element,
            product_id = item.product_id,
            quantity = item.quantity,
            price = item.price,
            name = item.name
        )
    }

    pendingSaleDao.insertItems(saleItems.element)
    cart.forEach { item ->
        db.inventoryDao().subtractQuantity(item.assignment_id, item.quantity)
    }
}
