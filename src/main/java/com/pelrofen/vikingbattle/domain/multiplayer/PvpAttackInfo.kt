/*
 * Record of one attack: who struck whom, where, whether it hit, and any ship sunk.
 */
package com.pelrofen.vikingbattle.domain.multiplayer

import com.pelrofen.vikingbattle.domain.model.Cell

data class PvpAttackInfo(
    val attackerId: Int,
    val targetId: Int,
    val cell: Cell,
    val hit: Boolean,
    val sunkShipName: String?
)
