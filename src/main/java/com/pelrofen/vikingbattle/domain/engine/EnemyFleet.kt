/*
 * Holds the changing battle state of one fleet paired with a BotProfile: its ships, the attack
 * kind recorded for each cell, and flags and counters that engine code reads and updates.
 */
package com.pelrofen.vikingbattle.domain.engine

import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.BotProfile
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Ship

internal class EnemyFleet(
    val profile: BotProfile,
    var ships: List<Ship>,
    val attacks: MutableMap<Cell, AttackKind> = mutableMapOf(),
    val dragonHitCells: MutableSet<Cell> = mutableSetOf(),
    val inkCloudShipIds: MutableSet<Int> = mutableSetOf(),
    var dragonUsed: Boolean = false,
    var enraged: Boolean = false,
    var ghostTeleports: Int = 2,
) {
    /**
     * True once every ship is sunk; an empty ship list also counts as defeated.
     */
    val isDefeated: Boolean
        get() = ships.all { it.isSunk }
}
