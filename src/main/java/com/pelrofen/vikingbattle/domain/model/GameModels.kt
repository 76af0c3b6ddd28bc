/*
 * Rotates a set of grid cells by whole quarter turns, pivoting each step on the shape's current
 * bounding box.
 */
package com.pelrofen.vikingbattle.domain.model

fun rotateCells(cells: Set<Cell>, quarterTurns: Int): Set<Cell> {
    if (cells.isEmpty()) return emptySet()
    var rotated = cells
    // Normalizes any count into 0..3, so -1 becomes 3 turns.
    val turns = ((quarterTurns % 4) + 4) % 4
    repeat(turns) {
        val minRow = rotated.minOf { it.row }
        val minCol = rotated.minOf { it.col }
        val height = rotated.maxOf { it.row } - minRow + 1
        rotated = rotated.mapTo(mutableSetOf()) { cell ->
            val localRow = cell.row - minRow
            val localCol = cell.col - minCol
            // Row r, column c of the box maps to row c, column height-1-r, keeping the top-left
            // corner fixed.
            Cell(col = minCol + height - 1 - localRow, row = minRow + localCol)
        }
    }
    return rotated
}
