/*
 * Immutable view of one opponent's board: attacks by cell, revealed and sunk cells, ship counts
 * and a defeat flag. Dragon hits default to empty.
 */
package com.pelrofen.vikingbattle.domain.model

data class EnemySnapshot(
    val profile: BotProfile,
    val attacks: Map<Cell, AttackKind>,
    val dragonHitCells: Set<Cell> = emptySet(),
    val revealedCells: Set<Cell>,
    val sunkCells: Set<Cell>,
    val remainingShips: Int,
    val totalShips: Int,
    val isDefeated: Boolean
)
