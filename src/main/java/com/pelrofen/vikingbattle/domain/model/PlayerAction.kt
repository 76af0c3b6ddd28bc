/*
 * Sealed set of player actions: a `when` over it can be exhaustive, and each case carries only the
 * ids and cells it targets.
 */
package com.pelrofen.vikingbattle.domain.model

sealed interface PlayerAction {
    data class Shoot(val enemyId: Int, val cell: Cell) : PlayerAction
    data class DragonStrike(val enemyId: Int) : PlayerAction
    data class BatScan(val enemyId: Int) : PlayerAction
    data class MoveShip(val shipId: Int, val anchor: Cell) : PlayerAction
}
