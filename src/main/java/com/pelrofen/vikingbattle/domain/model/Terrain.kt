/*
 * Board terrain types for each cell, each with a display title.
 */
package com.pelrofen.vikingbattle.domain.model

enum class Terrain(val title: String) {
    WATER("Море"),
    ISLAND("Остров"),
    ICEBERG("Айсберг"),
    WHIRLPOOL("Водоворот")
}
