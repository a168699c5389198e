/*
 * Downloads the driver's clients with their tier prices, and the truck inventory with the tax
 * rate, and stores them in Room (and TaxSettings). Both return a text for the user, starting
 * with "✅" on success and "❌" otherwise; a failed download leaves the stored rows as they were.
 */
package com.example.papasapp

import android.content.Context
import org.json.JSONObject

/**
 * Null both for a missing key and for JSON null, since isNull is true in either case; any other
 * value goes through jsonDouble.
 */
private fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (isNull(key)) null else jsonDouble(this, key)

/**
 * Nothing is written unless the reply has status 200, a parsed body, success true and a clients
 * array. The error text takes the server's message, or "Error desconocido" when the body has none,
 * and "Error de conexión" only when there is no body at all.
 */
suspend fun downloadClients(context: Context, driverId: Int): String {
    val response = ApiHelper.makeGetRequest(context, "get_clients.php?driver_id=$driverId")
    val json = response.json
    val clients = json?.optJSONArray("clients")
    if (response.statusCode != 200 || json == null || !json.optBoolean("success", false) || clients == null) {
        return "❌ No se pudieron descargar los clientes: ${json?.optString("message", "Error desconocido") ?: "Error de conexión"}"
    }
    // All clients are parsed before any write. getInt and getString throw on a missing id or name,
    // and that exception leaves this function before the database is touched.
    val parsedClients = (0 until clients.length()).map { i ->
        val c = clients.getJSONObject(i)
        ClientItem(
            id = c.getInt("id"),
            name = c.getString("name"),
            address = c.optString("address", ""),
            phone = c.optString("phone", ""),
            email = c.optString("email", ""),
            latitude = c.optDoubleOrNull("latitude"),
            longitude = c.optDoubleOrNull("longitude"),
            is_tax = c.optInt("is_tax", 0),
            price_tier_id = if (c.isNull("price_tier_id")) null else c.optInt("price_tier_id"),
            price_tier_name = if (c.isNull("price_tier_name")) null else c.optString("price_tier_name")
        )
    }
    // tier_prices is optional: a reply without it hands the tier price replaceAll an empty list.
    val prices = json.optJSONArray("tier_prices")
    val parsedPrices = (0 until (prices?.length() ?: 0)).map { i ->
        val p = prices!!.getJSONObject(i)
        TierPrice(p.getInt("tier_id"), p.getInt("product_id"), jsonDouble(p, "amount"))
    }
    val db = AppDatabase.getDatabase(context)
    db.clientDao().replaceAll(parsedClients)
    db.tierPriceDao().replaceAll(parsedPrices)
    return "✅ ${parsedClients.size} clientes descargados."
}

suspend fun downloadInventory(context: Context, driverId: Int): String {
    val response = ApiHelper.makeGetRequest(context, "get_driver_inventory.php?driver_id=$driverId")
    val json = response.json
    val inventory = json?.optJSONArray("inventory")
    if (response.statusCode != 200 || json == null || !json.optBoolean("success", false) || inventory == null) {
        return "❌ No se pudo descargar el inventario: ${json?.optString("message", "Error desconocido") ?: "Error de conexión"}"
    }
    // assignment_id, product_id, quantity and name are required and throw when absent; the other
    // text fields default to an empty string.
    val parsed = (0 until inventory.length()).map { i ->
        val row = inventory.getJSONObject(i)
        InventoryItem(
            assignment_id = row.getInt("assignment_id"),
            product_id = row.getInt("product_id"),
            quantity = row.getInt("quantity"),
            updated_at = row.optString("updated_at", ""),
            name = row.getString("name"),
            sku = row.optString("sku", ""),
            price = jsonDouble(row, "price"),
            image = row.optString("image", "")
        )
    }
    AppDatabase.getDatabase(context).inventoryDao().replaceAll(parsed)
    // The tax rate is saved only when the reply carries a non-null tax_rate. Otherwise the rate
    // already in TaxSettings is left alone, while the inventory write above has already happened.
    if (json.has("tax_rate") && !json.isNull("tax_rate")) {
        TaxSettings.saveTaxRate(context, jsonDouble(json, "tax_rate"))
    }
    return "✅ Inventario actualizado: ${parsed.size} productos."
}
