/*
 * Picks a bot's next shot on the player's board. Only water cells without a shot mark and outside
 * blockedCells are legal. EASY fires at random. MEDIUM and HARD first fire next to any HIT or
 * DRAGON mark. HARD otherwise keeps a checkerboard and chooses at random among cells scoring at
 * least 75% of the best placement score.
 */
package com.pelrofen.vikingbattle.domain.engine

import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.domain.model.Terrain
import kotlin.math.abs
import kotlin.random.Random

object BotAI {
    fun chooseShot(
        size: Int,
        terrain: Map<Cell, Terrain>,
        attacks: Map<Cell, AttackKind>,
        difficulty: Difficulty,
        random: Random,
        blockedCells: Set<Cell> = emptySet(),
    ): Cell? {
        val legal = allCells(size).filter { cell ->
            terrain[cell] == Terrain.WATER && !attacks.containsKey(cell) && !blockedCells.contains(cell)
        }
        // Null tells the caller the bot has no move left.
        if (legal.isEmpty()) return null
        if (difficulty == Difficulty.EASY) return legal.random(random)

        // Every HIT and DRAGON mark counts, even on ships already sunk, so bots may still probe
        // around wrecks.
        val hitCells = attacks.filterValues { it == AttackKind.HIT || it == AttackKind.DRAGON }.keys
        val neighborTargets = hitCells.flatMap { it.neighbors(size) }.filter(legal::contains)
        if (neighborTargets.isNotEmpty()) return neighborTargets.random(random)

        if (difficulty == Difficulty.MEDIUM) return legal.random(random)

        // Cells where row + col is even form a checkerboard. The bot falls back to all legal cells
        // when none of those remain.
        val parityTargets = legal.filter { (it.row + it.col) % 2 == 0 }
        val candidates = parityTargets.ifEmpty { legal }
        val scored = candidates.associateWith { probabilityScore(it, size, terrain, attacks) }
        val bestScore = scored.values.maxOrNull() ?: 1
        // Example: a best score of 40 sets the threshold at 30. The threshold is at least 1, so a
        // board of all-zero scores falls back to a random candidate.
        val threshold = (bestScore * 0.75).toInt().coerceAtLeast(1)
        return scored.filterValues { it >= threshold }.keys.randomOrNull(random) ?: candidates.random(random)
    }

    /**
     * Counts the horizontal and vertical segments of length 2 to 5 that include the cell and lie
     * entirely on open, unshot water. This gives at most 28 segments, each worth 10 points.
     */
    private fun probabilityScore(
        cell: Cell,
        size: Int,
        terrain: Map<Cell, Terrain>,
        attacks: Map<Cell, AttackKind>,
    ): Int {
        var score = 0
        for (length in 2..5) {
            for (direction in listOf(Cell(0, 1), Cell(1, 0))) {
                for (offset in 0 until length) {
                    val start = Cell(cell.row - direction.row * offset, cell.col - direction.col * offset)
                    val cells = (0 until length).map {
                        Cell(start.row + direction.row * it, start.col + direction.col * it)
                    }
                    if (cells.all { it.isInside(size) && terrain[it] == Terrain.WATER && !attacks.containsKey(it) }) {
                        score++
                    }
                }
            }
        }
        // Centre bonus: 8 minus the Manhattan distance to the board centre, floored at 0. Example:
        // on a 10-board the centre is 4.5, so (4,4) gets 7 and (0,0) gets 0.
        val center = (size - 1) / 2f
        return score * 10 + (8f - abs(cell.row - center) - abs(cell.col - center)).toInt().coerceAtLeast(0)
    }

    private fun allCells(size: Int): List<Cell> {
        val total = size * size
        return List(total) { index -> Cell(index / size, index % size) }
    }
}
