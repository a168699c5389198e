package com.example.papasapp

/**
 * Fila de datos que muestra el selector y que también
 * sirve como criterio de búsqueda: id, título y subtítulo.
 */
internal data class PickerEntry(
    val id: Int,
    val title: String,
    val subtitle: String
)
