/*
 * Public view of one multiplayer player: ship counts, attack results by cell and cells of sunk
 * ships.
 */
package com.pelrofen.vikingbattle.domain.multiplayer

import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.Cell

data class PvpPublicPlayer(
    val id: Int,
    val name: String,
    val aliveShips: Int,
    val totalShips: Int,
    val attacks: Map<Cell, AttackKind>,
    val sunkCells: Set<Cell>
)
