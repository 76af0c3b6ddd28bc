/*
 * Holds the outcome of one player action: whether it was accepted and uses up the turn, a message,
 * and optional effect flags, lists and counts whose defaults mean no such effect occurred.
 */
package com.pelrofen.vikingbattle.domain.engine

/**
 * Accepted and consumesTurn are independent flags, so a result can be accepted without using up
 * the turn.
 */
data class PlayerActionResult(
    val accepted: Boolean,
    val consumesTurn: Boolean,
    val message: String,
    val sunkShips: List<SunkShip> = emptyList(),
    val revealedEnemyShip: Boolean = false,
    val shipMoved: Boolean = false,
    val hit: Boolean = false,
    val dragonBombHits: List<Boolean> = emptyList(),
    val dragonSinkingBombIndices: Set<Int> = emptySet(),
    val ghostTeleported: Boolean = false,
    val hornSavedTurn: Boolean = false,
    val shot: Boolean = false,
    val trident: Boolean = false,
    val dragons: Boolean = false,
    val bats: Boolean = false,
    val maneuver: Boolean = false,
    val sunkByTrident: Int = 0,
    val sunkByDragon: Int = 0,
    val tridentHitCount: Int = 0,
)
