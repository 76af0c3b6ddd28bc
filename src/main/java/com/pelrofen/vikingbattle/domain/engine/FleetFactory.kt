/*
 * Builds a fleet for one board: fleetCounts sizes it from board size and opponents, templatesFor
 * makes one shape per ship with a roster name, and placeFleet drops the shapes at random on water.
 * Shapes are cell offsets shifted to start at (0, 0), so placing one adds a random origin.
 * placeFleet shares one occupied-cell set across templates, so each ship is checked against those
 * placed before it.
 */
package com.pelrofen.vikingbattle.domain.engine

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Ship
import com.pelrofen.vikingbattle.domain.model.ShipShape
import com.pelrofen.vikingbattle.domain.model.ShipTemplate
import com.pelrofen.vikingbattle.domain.model.Terrain
import kotlin.random.Random

/**
 * Generates a procedural set of ship templates and places them randomly on the
 * board. Ships may not share any cell, respect terrain (water only) and keep a
 * one-cell gap from other ships.
 */
object FleetFactory {

    /**
     * Null lets the shape and length be random; a value forces a straight ship of that length.
     */
    private data class RosterEntry(val name: String, val fixedLength: Int? = null)

    private enum class ShapeVariant { LINE, L, ZIGZAG }

    /**
     * Names are taken by index modulo the list size, so long fleets reuse them.
     */
    private val roster = listOf(
        RosterEntry("Боевая шлюпка", 1),
        RosterEntry("Морской конь", 2),
        RosterEntry("Драккар"),
        RosterEntry("Снежный волк"),
        RosterEntry("Вороний парус"),
        RosterEntry("Ледяной клык"),
        RosterEntry("Соль и сталь"),
        RosterEntry("Королевский рев"),
        RosterEntry("Туманный клинок"),
        RosterEntry("Последний прилив"),
        RosterEntry("Чёрный шпиль"),
        RosterEntry("Золотая руна"),
        RosterEntry("Кровавый парус")
    )

    /**
     * Upper and lower fleet counts derived from the board size and the number of opponents.
     */
    fun fleetCounts(size: Int, opponents: Int): Pair<Int, Int> {
        // For size 10 and two opponents: base 1 + 4 = 5, max min(6, 11) = 6, min max(3, 4) = 4;
        // max comes first in the pair.
        val base = (size / 6).coerceIn(0, 5) + 4
        val maxCount = minOf(base + opponents - 1, 11)
        val minCount = maxOf(3, base - opponents + 1)
        return maxCount to minCount
    }

    fun placeFleet(
        size: Int,
        terrain: Map<Cell, Terrain>,
        count: Int,
        random: Random = Random.Default
    ): List<Ship> {
        val templates = templatesFor(size, count, random)
        val placedCells = mutableSetOf<Cell>()
        val ships = mutableListOf<Ship>()
        var nextId = 1

        for (template in templates) {
            // Ids advance even for ships that fail to place, so ids can have gaps.
            val shipId = nextId++
            var placed: Ship? = null
            // If no origin passes in 1000 tries the ship is left out, so fewer than count ships
            // can come back; a shape larger than the board fails every try.
            for (attempt in 0 until 1000) {
                val maxRow = template.cells.maxOf { it.row }
                val maxCol = template.cells.maxOf { it.col }
                if (maxRow >= size || maxCol >= size) continue
                
                // Drawing from 0 until size minus the largest offset keeps the shape on the board:
                // size 10 and offset 2 give rows 0 to 7.
                val candidate = Cell(random.nextInt(size - maxRow), random.nextInt(size - maxCol))
                val ship = template.place(candidate, shipId)
                
                val overlapsGap = ship.cells.any { cell ->
                    cell.surrounding(size).any { it in placedCells }
                }
                
                // A cell missing from terrain is not WATER and so blocks, as does an occupied
                // cell; a touching neighbour, even diagonal, rejects the spot too.
                val blocked = ship.cells.any { cell ->
                    terrain[cell] != Terrain.WATER || cell in placedCells
                }
                if (blocked) continue
                if (overlapsGap) continue
                
                placed = ship
                break
            }
            if (placed != null) {
                placedCells.addAll(placed.cells)
                ships.add(placed)
            }
        }
        return ships
    }

    fun templatesFor(size: Int, count: Int, random: Random = Random.Default): List<ShipTemplate> {
        return List(count) { index -> template(index, size, random) }
    }

    private fun template(index: Int, boardSize: Int, random: Random): ShipTemplate {
        val entry = roster[index % roster.size]
        if (entry.fixedLength != null) {
            val cells = lineShape(entry.fixedLength, random)
            // Length 1 is SINGLE; otherwise all cells in row 0 means horizontal.
            val orientation = if (entry.fixedLength == 1) ShipShape.SINGLE else {
                if (cells.maxOf { it.row } == 0) ShipShape.HORIZONTAL else ShipShape.VERTICAL
            }
            return ShipTemplate(entry.name, orientation, cells)
        }

        // Boards of 12 or more give L below 22 and zigzag from 22 to 37 (22%, 16%, 62% lines); 10
        // or 11 give 22% L; smaller boards only lines.
        val roll = random.nextInt(100)
        val (orientation, cells) = when {
            boardSize >= 10 && roll < 22 -> {
                ShipShape.L_SHAPED to shape(ShapeVariant.L, random)
            }
            boardSize >= 12 && roll < 38 -> {
                ShipShape.ZIGZAG to shape(ShapeVariant.ZIGZAG, random)
            }
            else -> {
                // shape makes lengths 2 to maxLen, so up to 5 on boards of 10 or more.
                val maxLen = if (boardSize >= 10) 5 else 4
                val lineCells = shape(ShapeVariant.LINE, random, maxLength = maxLen)
                (if (lineCells.maxOf { it.row } == 0) ShipShape.HORIZONTAL else ShipShape.VERTICAL) to lineCells
            }
        }
        return ShipTemplate(entry.name, orientation, cells)
    }

    private fun lineShape(length: Int, random: Random): Set<Cell> {
        val base = (0 until length).map { Cell(0, it) }.toSet()
        // Swapping row and column makes the line vertical.
        return if (random.nextBoolean()) base else base.map { Cell(it.col, it.row) }.toSet()
    }

    private fun shape(variant: ShapeVariant, random: Random, maxLength: Int = 4): Set<Cell> {
        var cells = when (variant) {
            ShapeVariant.LINE -> {
                val length = random.nextInt(maxLength - 1) + 2
                (0 until length).map { Cell(0, it) }.toSet()
            }
            ShapeVariant.ZIGZAG -> setOf(
                Cell(0, 0), Cell(0, 1), Cell(1, 1), Cell(1, 2)
            )
            ShapeVariant.L -> {
                if (random.nextBoolean()) {
                    setOf(Cell(0, 0), Cell(1, 0), Cell(2, 0), Cell(2, 1))
                } else {
                    setOf(Cell(0, 0), Cell(1, 0), Cell(1, 1), Cell(1, 2))
                }
            }
        }
        val rotations = random.nextInt(4)
        repeat(rotations) {
            // (row, col) to (col, -row) is a quarter turn; the shift below removes the negative
            // offsets.
            cells = cells.map { Cell(it.col, -it.row) }.toSet()
        }
        if (random.nextBoolean()) cells = cells.map { Cell(it.row, -it.col) }.toSet()

        // Shift the shape so its top-left corner sits at (0, 0).
        val rowOffset = cells.minOf { it.row }
        val colOffset = cells.minOf { it.col }
        return cells.map { Cell(it.row - rowOffset, it.col - colOffset) }.toSet()
    }

    /**
     * Neighbours of this cell, up to eight, kept only if isInside for the board.
     */
    private fun Cell.surrounding(boardSize: Int): List<Cell> {
        val result = mutableListOf<Cell>()
        for (row in -1..1) {
            for (col in -1..1) {
                if (row == 0 && col == 0) continue
                val candidate = Cell(this.row + row, this.col + col)
                if (candidate.isInside(boardSize)) {
                    result.add(candidate)
                }
            }
        }
        return result
    }
}
