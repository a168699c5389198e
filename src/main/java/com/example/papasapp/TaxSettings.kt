/*
 * Stores one tax rate in plain shared preferences and decides per client whether it applies.
 * getTaxRate returns 13.0 until a rate is saved or after clear. rateForClient gives that rate only
 * when client.is_tax equals 1, otherwise 0.0.
 */
package com.example.papasapp

import android.content.Context
import androidx.core.content.edit

object TaxSettings {
    private const val PREFS_NAME = "gari_app_settings"
    private const val KEY_TAX_RATE = "tax_rate"
    private const val DEFAULT_TAX_RATE = 13.0

    fun saveTaxRate(context: Context, rate: Double) {
        // The rate is stored as a Float; getTaxRate reads it back through its decimal text.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putFloat(KEY_TAX_RATE, rate.toFloat()) }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { remove(KEY_TAX_RATE) }
    }

    fun getTaxRate(context: Context): Double =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getFloat(KEY_TAX_RATE, DEFAULT_TAX_RATE.toFloat()).toString().toDouble()

    fun rateForClient(context: Context, client: ClientItem): Double =
        if (client.is_tax == 1) getTaxRate(context) else 0.0
}
