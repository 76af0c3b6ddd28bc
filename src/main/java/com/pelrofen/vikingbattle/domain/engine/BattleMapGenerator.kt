/*
 * Generates a square battle map by filling every cell with water and then stamping island
 * clusters, iceberg clusters and single whirlpools. Later stamps overwrite earlier ones, so an
 * iceberg cluster can cover island cells. Whirlpools are drawn only from cells still holding
 * water.
 */
package com.pelrofen.vikingbattle.domain.engine

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Terrain
import kotlin.random.Random

object BattleMapGenerator {
    fun generate(size: Int, random: Random = Random.Default): Map<Cell, Terrain> {
        val terrain = buildMap<Cell, Terrain> {
            for (row in 0 until size) {
                for (col in 0 until size) {
                    put(Cell(row, col), Terrain.WATER)
                }
            }
        }.toMutableMap()

        // The number of islands grows with the board and is capped at 4. Example: size 10 gives
        // 10/9+1 = 2 islands of 2 to 4 cells.
        val islands = (size / 9 + 1).coerceAtMost(4)
        repeat(islands) {
            placeCluster(size, terrain, Terrain.ISLAND, random.nextInt(3) + 2, random)
        }

        // At least one iceberg cluster of 1 or 2 cells is placed. Example: size 10 gives 10/14 =
        // 0, raised to 1.
        val icebergs = (size / 14).coerceAtLeast(1)
        repeat(icebergs) {
            placeCluster(size, terrain, Terrain.ICEBERG, random.nextInt(2) + 1, random)
        }

        // Example: size 10 gives 1 whirlpool. The count is capped at 3, and a whirlpool is skipped
        // when no water is left.
        val whirlpools = (size / 20 + 1).coerceAtMost(3)
        repeat(whirlpools) {
            terrain.filterValues { it == Terrain.WATER }
                .keys
                .takeIf { it.isNotEmpty() }
                ?.random(random)
                ?.let { terrain[it] = Terrain.WHIRLPOOL }
        }

        return terrain
    }

    private fun placeCluster(
        size: Int,
        terrain: MutableMap<Cell, Terrain>,
        type: Terrain,
        count: Int,
        random: Random,
    ) {
        // Random walk: each step picks a neighbour of the current cell not already placed. The
        // walk stops growing when there is none, so a cluster can have fewer than count cells.
        var current = Cell(random.nextInt(size), random.nextInt(size))
        val placed = mutableSetOf(current)
        repeat(count - 1) {
            val next = current.neighbors(size)
                .filterNot(placed::contains)
                .randomOrNull(random)
                ?: return@repeat
            placed += next
            current = next
        }
        placed.forEach { terrain[it] = type }
    }
}
