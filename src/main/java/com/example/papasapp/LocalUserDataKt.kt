/*
 * Holds the message that LocalUserData.LoginRefused carries when another user's sales are still
 * unsent.
 */
@file:JvmName("LocalUserDataKt")

package com.example.papasapp

const val UNSENT_FROM_PREVIOUS_USER =
    "Hay ventas pendientes de enviar del usuario anterior. " +
        "Conéctese a internet para enviarlas antes de cambiar de usuario."
