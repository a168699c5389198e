/*
 * Outcome of a sync: a success flag plus a descriptive message.
 */
package com.example.papasapp

data class SyncResult(val success: Boolean, val message: String)
