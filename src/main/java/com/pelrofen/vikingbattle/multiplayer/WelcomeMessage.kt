/*
 * Start-of-game parameters for one player, held as a plain value.
 */
package com.pelrofen.vikingbattle.multiplayer

data class WelcomeMessage(
    val playerId: Int,
    val seed: Long,
    val boardSize: Int,
    val opponentCount: Int,
)
