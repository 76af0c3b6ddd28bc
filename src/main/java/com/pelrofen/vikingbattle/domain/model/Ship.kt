/*
 * Models a ship as grid cells plus the cells that have been hit, and returns moved or rotated
 * copies. Both transforms shift cells and hits by the same bounding-box corner so hits stay on
 * their segments; cells must be non-empty, since minOf throws on an empty set.
 */
package com.pelrofen.vikingbattle.domain.model

data class Ship(
    val id: Int,
    val name: String,
    val shape: ShipShape,
    val cells: Set<Cell>,
    val hits: Set<Cell> = emptySet()
) {
    val size: Int
        get() = cells.size

    /**
     * An empty ship never counts as sunk; otherwise every cell must be in hits, and extra hits
     * outside cells are ignored.
     */
    val isSunk: Boolean get() = cells.isNotEmpty() && hits.containsAll(cells)

    /**
     * Places the top-left corner of the cells' bounding box at anchor and keeps the layout; e.g.
     * cells (2,3),(2,4) with anchor (5,0) become (5,0),(5,1).
     */
    fun moveTo(anchor: Cell): Ship {
        val normalizedRow = cells.minOf { it.row }
        val normalizedCol = cells.minOf { it.col }
        val normalizedCells = mapToNormalized(cells, normalizedRow, normalizedCol)
        val normalizedHits = mapToNormalized(hits, normalizedRow, normalizedCol)
        return copy(
            cells = normalizedCells.mapTo(mutableSetOf()) { Cell(anchor.row + it.row, anchor.col + it.col) },
            hits = normalizedHits.mapTo(mutableSetOf()) { Cell(anchor.row + it.row, anchor.col + it.col) }
        )
    }

    // Shifts the ship to the origin, rotates it, then restores the original top-left offset.
    fun rotated(quarterTurns: Int): Ship {
        // Reduces any count, negatives included, to 0..3: -1 gives (-1+4)%4 = 3, and 6 gives 2.
        val turns = ((quarterTurns % 4) + 4) % 4
        if (turns == 0) return this

        val normalizedRow = cells.minOf { it.row }
        val normalizedCol = cells.minOf { it.col }
        val normalizedCells = mapToNormalized(cells, normalizedRow, normalizedCol)
        val normalizedHits = mapToNormalized(hits, normalizedRow, normalizedCol)

        val rotatedCells = rotateCells(normalizedCells, turns)
        val rotatedHits = rotateCells(normalizedHits, turns, normalizedCells)

        val rotatedShape = when {
            // Only odd turn counts swap HORIZONTAL and VERTICAL; other shapes stay as they are.
            shape == ShipShape.HORIZONTAL && turns % 2 == 1 -> ShipShape.VERTICAL
            shape == ShipShape.VERTICAL && turns % 2 == 1 -> ShipShape.HORIZONTAL
            else -> shape
        }

        return copy(
            shape = rotatedShape,
            cells = rotatedCells.mapTo(mutableSetOf()) { Cell(it.row + normalizedRow, it.col + normalizedCol) },
            hits = rotatedHits.mapTo(mutableSetOf()) { Cell(it.row + normalizedRow, it.col + normalizedCol) }
        )
    }

    private fun mapToNormalized(cells: Set<Cell>, originRow: Int, originCol: Int): Set<Cell> {
        return cells.mapTo(mutableSetOf()) { Cell(it.row - originRow, it.col - originCol) }
    }
}
