/*
 * Keeps a fleet's ships before battle, checks candidate spots against board bounds, terrain and
 * other placed ships, and turns the finished layout into battle ships. Ships are immutable
 * DeploymentShip values, and every change replaces a copy at the same list index. place, rotate
 * and autoPlace apply the same rule: a ship's cells must lie inside the board, on WATER, and not
 * on another placed ship. toShips works only after every ship has an anchor.
 */
package com.pelrofen.vikingbattle.domain.engine

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Ship
import com.pelrofen.vikingbattle.domain.model.ShipShape
import com.pelrofen.vikingbattle.domain.model.Terrain
import kotlin.random.Random

class FleetDeployment(
    private val boardSize: Int,
    val terrain: Map<Cell, Terrain>,
    initialShips: List<DeploymentShip>,
) {
    /**
     * Lookups take the first match for an id, so if ids repeat, only the first of them can be
     * reached.
     */
    private val mutableShips = initialShips.toMutableList()

    /**
     * Returns a fresh copy on each read, so callers get a snapshot and cannot change the internal
     * list.
     */
    val ships: List<DeploymentShip>
        get() = mutableShips.toList()

    val allPlaced: Boolean
        get() = mutableShips.all { it.isPlaced }

    val placedCount: Int
        get() = mutableShips.count { it.isPlaced }

    fun ship(id: Int): DeploymentShip? = mutableShips.firstOrNull { it.id == id }

    fun validatePlacement(shipId: Int, anchor: Cell): PlacementError? {
        val index = mutableShips.indexOfFirst { it.id == shipId }
        // An unknown ship id is reported as OUT_OF_BOUNDS.
        if (index < 0) return PlacementError.OUT_OF_BOUNDS

        val cells = mutableShips[index].normalizedCells.mapTo(mutableSetOf()) {
            Cell(anchor.row + it.row, anchor.col + it.col)
        }
        if (cells.any { !it.isInside(boardSize) }) return PlacementError.OUT_OF_BOUNDS
        // terrain gives null for a cell missing from the map, and that cell also counts as
        // blocked.
        if (cells.any { terrain[it] != Terrain.WATER }) return PlacementError.BLOCKED_BY_TERRAIN

        // This ship's own current cells are left out, so it may be moved onto a spot that overlaps
        // where it now sits.
        val occupied = mutableShips
            .filter { it.id != shipId && it.isPlaced }
            .flatMap { it.cells }
            .toSet()
        if (cells.any { it in occupied }) return PlacementError.OVERLAPS_SHIP
        return null
    }

    fun place(shipId: Int, anchor: Cell): PlacementError? {
        val index = mutableShips.indexOfFirst { it.id == shipId }
        if (index < 0) return PlacementError.OUT_OF_BOUNDS
        // When validation fails, nothing changes and the ship keeps its previous anchor.
        validatePlacement(shipId, anchor)?.let { return it }
        mutableShips[index] = mutableShips[index].copy(anchor = anchor)
        return null
    }

    fun remove(shipId: Int) {
        val index = mutableShips.indexOfFirst { it.id == shipId }
        if (index >= 0) mutableShips[index] = mutableShips[index].copy(anchor = null)
    }

    fun reset() {
        mutableShips.replaceAll { it.copy(anchor = null) }
    }

    fun rotate(shipId: Int): RotationOutcome? {
        val index = mutableShips.indexOfFirst { it.id == shipId }
        if (index < 0) return null

        val ship = mutableShips[index]
        // Quarter turn of the shape, shifted back so its top-left is at the origin.
        val rotated = ship.normalizedCells
            .map { Cell(it.col, -it.row) }
            .toSet()
        // For example, the cells (0,0),(1,0),(1,1) turn into (0,0),(0,-1),(1,-1), then shift to
        // (0,1),(0,0),(1,0).
        val normalizedRotation = normalize(rotated)
        // A quarter turn swaps a straight ship's HORIZONTAL and VERTICAL shape.
        val shape = when (ship.shape) {
            ShipShape.HORIZONTAL -> ShipShape.VERTICAL
            ShipShape.VERTICAL -> ShipShape.HORIZONTAL
            else -> ship.shape
        }
        val anchor = ship.anchor
        // Unplaced ships rotate without any checks.
        if (anchor != null) {
            val rotatedCells = normalizedRotation.mapTo(mutableSetOf()) {
                Cell(anchor.row + it.row, anchor.col + it.col)
            }
            val occupied = mutableShips
                .filter { it.id != shipId && it.isPlaced }
                .flatMap { it.cells }
                .toSet()
            val isValid = rotatedCells.all {
                it.isInside(boardSize) && terrain[it] == Terrain.WATER
            } && rotatedCells.none { it in occupied }

            // A placed ship that no longer fits after rotating is taken off the board.
            if (!isValid) {
                mutableShips[index] = ship.copy(shape = shape, normalizedCells = normalizedRotation, anchor = null)
                return RotationOutcome(shipId, true)
            }
        }

        // A placed ship that still fits keeps its anchor, so it turns around that cell; the false
        // flag means it stayed on the board.
        mutableShips[index] = ship.copy(shape = shape, normalizedCells = normalizedRotation)
        return RotationOutcome(shipId, false)
    }

    fun autoPlace(random: Random): Boolean {
        reset()
        // Places the longest ships first, each at the first shuffled cell where place succeeds.
        // sortedByDescending iterates a copy, so place can replace entries while the loop runs.
        mutableShips.sortedByDescending { it.length }.forEach { ship ->
            val placed = allCells().shuffled(random).any { anchor -> place(ship.id, anchor) == null }
            // Returns at once, leaving the ships placed so far on the board.
            if (!placed) return false
        }
        return allPlaced
    }

    fun toShips(): List<Ship> {
        // Throws IllegalStateException while any ship lacks an anchor, so each cells value below
        // holds absolute board cells.
        check(allPlaced) { "All ships must be placed before battle." }
        return mutableShips.map { ship ->
            Ship(
                ship.id,
                ship.name,
                ship.shape,
                ship.cells,
            )
        }
    }

    /**
     * Cells are listed row by row, e.g. index 7 on a 5-wide board gives Cell(1, 2).
     */
    private fun allCells(): List<Cell> =
        List(boardSize * boardSize) { Cell(it / boardSize, it % boardSize) }

    private fun normalize(cells: Set<Cell>): Set<Cell> {
        // minOf throws on an empty set, so a ship with no cells cannot be rotated.
        val minRow = cells.minOf { it.row }
        val minCol = cells.minOf { it.col }
        return cells.mapTo(mutableSetOf()) { Cell(it.row - minRow, it.col - minCol) }
    }
}
