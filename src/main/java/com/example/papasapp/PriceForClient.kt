/*
 * Looks up the price by the item's product_id in the given map and falls back to item.price when
 * there is no entry.
 */
package com.example.papasapp

/**
 * Retorna o preço de um item para o cliente, considerando preços por tier.
 * Se um preço específico para o tier do cliente existir, ele é usado.
 * Caso contrário, o preço base do item é retornado.
 */
fun priceForClient(item: InventoryItem, tierPrices: Map<Int, Double>): Double {
    return tierPrices[item.product_id] ?: item.price
}
