/*
 * Immutable value describing one battle's outcome, with value equality and copy provided by the
 * data class.
 */
package com.pelrofen.vikingbattle.data

import com.pelrofen.vikingbattle.domain.model.Difficulty

data class BattleResultReport(
    val victory: Boolean,
    val difficulty: Difficulty,
    val boardSize: Int,
    val opponentCount: Int,
    val campaignId: Int?,
    val round: Int,
    val shipsLost: Int,
)
