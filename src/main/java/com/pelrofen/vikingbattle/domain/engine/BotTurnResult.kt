/*
 * Carries one enemy turn's outcome to the caller, as built by BattleGame.botTurn.
 */
package com.pelrofen.vikingbattle.domain.engine

data class BotTurnResult(
    val enemyId: Int,
    val message: String,
    val sunkShips: List<String> = emptyList(),
    val playerDefeated: Boolean = false,
    val dragonUsed: Boolean = false,
    val hit: Boolean = false,
    val shieldAbsorbed: Boolean = false,
)
