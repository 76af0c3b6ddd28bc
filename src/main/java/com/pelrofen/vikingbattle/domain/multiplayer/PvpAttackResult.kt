/*
 * Bundles one PvP attack's outcome: whether it hit, an optional sunk ship name and winner id, and
 * the attack details.
 */
package com.pelrofen.vikingbattle.domain.multiplayer

data class PvpAttackResult(
    val hit: Boolean,
    val sunkShipName: String?,
    val winnerId: Int?,
    val lastAttack: PvpAttackInfo
)
