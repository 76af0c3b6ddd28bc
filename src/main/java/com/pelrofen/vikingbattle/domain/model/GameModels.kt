/*
 * Rotates a set of grid cells by whole quarter turns, pivoting each step on the current bounding
 * box of frame (the cells themselves by default; a ship's cells when rotating its hits).
 */
package com.pelrofen.vikingbattle.domain.model

fun rotateCells(cells: Set<Cell>, quarterTurns: Int, frame: Set<Cell> = cells): Set<Cell> {
    if (cells.isEmpty()) return emptySet()
    var rotated = cells
    var box = frame
    // Normalizes any count into 0..3, so -1 becomes 3 turns.
    val turns = ((quarterTurns % 4) + 4) % 4
    repeat(turns) {
        val minRow = box.minOf { it.row }
        val minCol = box.minOf { it.col }
        val height = box.maxOf { it.row } - minRow + 1
        // Row r, column c of the box maps to row c, column height-1-r, keeping the top-left
        // corner fixed.
        val turn = { cell: Cell -> Cell(col = minCol + height - 1 - (cell.row - minRow), row = minRow + cell.col - minCol) }
        rotated = rotated.mapTo(mutableSetOf(), turn)
        box = box.mapTo(mutableSetOf(), turn)
    }
    return rotated
}
