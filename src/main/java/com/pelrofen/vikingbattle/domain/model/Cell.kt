/*
 * Zero-based board coordinate that can check whether it lies on a square board and list its
 * orthogonal neighbours on that board.
 */
package com.pelrofen.vikingbattle.domain.model

data class Cell(
    val row: Int,
    val col: Int
) {
    fun isInside(size: Int): Boolean {
        return row in 0 until size && col in 0 until size
    }

    /**
     * Off-board candidates are dropped, so corner (0,0) on a size-9 board yields only (1,0) and
     * then (0,1).
     */
    fun neighbors(size: Int): List<Cell> {
        val candidates = listOf(
            Cell(row - 1, col),
            Cell(row + 1, col),
            Cell(row, col - 1),
            Cell(row, col + 1)
        )

        return candidates.filter { it.isInside(size) }
    }
}
