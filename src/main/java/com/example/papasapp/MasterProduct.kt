/*
 * Room entity for the product catalogue in master_catalog. LocalUserData.prepareFor clears it
 * when the user changes.
 */
package com.example.papasapp

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "master_catalog")
data class MasterProduct(
    @PrimaryKey val id: Int,
    val name: String,
    val sku: String,
    val price: Double
)
