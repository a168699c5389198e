/*
 * Payment-type values stored in PendingSale.payment_type and matched by DAO queries.
 */
@file:JvmName("PendingSaleKt")

package com.example.papasapp

const val PAYMENT_EFECTIVO = "EFECTIVO"

const val PAYMENT_CREDITO = "CREDITO"
