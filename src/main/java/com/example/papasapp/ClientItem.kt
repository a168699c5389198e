/*
 * Holds a client's contact details, optional map coordinates, tax flag and optional price tier.
 */
package com.example.papasapp

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "clients")
data class ClientItem(
    @PrimaryKey val id: Int,
    val name: String,
    val address: String,
    val phone: String,
    val email: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val is_tax: Int = 0,
    val price_tier_id: Int? = null,
    val price_tier_name: String? = null
)
