/*
 * Wind directions, each with an arrow and a one-cell row and column step.
 */
package com.pelrofen.vikingbattle.domain.model

enum class WindDirection(val symbol: String, val rowDelta: Int, val colDelta: Int) {
    NORTH("↑", -1, 0),
    EAST("→", 0, 1),
    SOUTH("↓", 1, 0),
    WEST("←", 0, -1)
}
