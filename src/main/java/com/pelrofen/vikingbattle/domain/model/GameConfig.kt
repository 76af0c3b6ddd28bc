/*
 * Game setup whose construction throws IllegalArgumentException unless boardSize is within 8..32
 * and opponentCount within 1..3. campaignId is null unless set.
 */
package com.pelrofen.vikingbattle.domain.model

data class GameConfig(
    val boardSize: Int,
    val opponentCount: Int,
    val difficulty: Difficulty,
    val campaignId: Int? = null
) {
    init {
        require(boardSize in MIN_BOARD_SIZE..MAX_BOARD_SIZE)
        require(opponentCount in 1..MAX_OPPONENTS)
    }

    companion object {
        const val MIN_BOARD_SIZE = 8
        const val MAX_BOARD_SIZE = 32
        const val MAX_OPPONENTS = 3
    }
}
