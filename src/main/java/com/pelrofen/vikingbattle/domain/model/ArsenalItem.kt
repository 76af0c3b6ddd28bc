/*
 * Display data for one arsenal ability; additional marks the extra weapons.
 */
package com.pelrofen.vikingbattle.domain.model

data class ArsenalItem(
    val rune: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val additional: Boolean = false
)
