/*
 * Private display entry for the arsenal; additional defaults to false.
 */
package com.pelrofen.vikingbattle.ui.screens

private data class ArsenalItem(
    val rune: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val additional: Boolean = false
)
