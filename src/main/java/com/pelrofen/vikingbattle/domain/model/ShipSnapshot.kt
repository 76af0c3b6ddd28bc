/*
 * Holds an immutable view of a ship with a stored sunk flag and can return a rotated copy using
 * the same normalize, rotate and re-offset steps as Ship.rotated. Rotation leaves isSunk as it
 * was.
 */
package com.pelrofen.vikingbattle.domain.model

data class ShipSnapshot(
    val id: Int,
    val name: String,
    val shape: ShipShape,
    val cells: Set<Cell>,
    val hits: Set<Cell>,
    val isSunk: Boolean
) {
    // Shifts the ship to the origin, rotates it, then restores the original top-left offset.
    fun rotated(quarterTurns: Int): ShipSnapshot {
        val turns = ((quarterTurns % 4) + 4) % 4
        // A zero net turn returns the same instance before minOf runs, so a snapshot with no cells
        // only fails when it is really rotated.
        if (turns == 0) return this

        val normalizedRow = cells.minOf { it.row }
        val normalizedCol = cells.minOf { it.col }
        val normalizedCells = cells.mapTo(mutableSetOf()) { Cell(it.row - normalizedRow, it.col - normalizedCol) }
        // Hits are shifted by the cells' origin, not their own, so each hit stays on the same
        // segment after rotation.
        val normalizedHits = hits.mapTo(mutableSetOf()) { Cell(it.row - normalizedRow, it.col - normalizedCol) }

        val rotatedCells = rotateCells(normalizedCells, turns)
        val rotatedHits = rotateCells(normalizedHits, turns, normalizedCells)
        val rotatedShape = when {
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
}
