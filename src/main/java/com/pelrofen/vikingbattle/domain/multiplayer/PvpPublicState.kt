/*
 * Holds a PvP match's state: board size, whose turn it is, the players, an optional winner and
 * last attack, and a message.
 */
package com.pelrofen.vikingbattle.domain.multiplayer

data class PvpPublicState(
    val boardSize: Int,
    val turnPlayerId: Int,
    val players: List<PvpPublicPlayer>,
    val winnerId: Int?,
    val lastAttack: PvpAttackInfo?,
    val message: String
)
