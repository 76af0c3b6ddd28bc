/*
 * Holds one player's view of a PvP match, pairing their private ships with the shared public
 * state; turn, winner and targets are recomputed from publicState on each read.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.ShipSnapshot
import com.pelrofen.vikingbattle.domain.model.Terrain
import com.pelrofen.vikingbattle.domain.multiplayer.PvpPublicPlayer
import com.pelrofen.vikingbattle.domain.multiplayer.PvpPublicState

data class PvpViewState(
    val boardSize: Int,
    val terrain: Map<Cell, Terrain>,
    val myPlayerId: Int,
    val myShips: List<ShipSnapshot>,
    val publicState: PvpPublicState,
    val selectedTargetId: Int?,
) {
    val myTurn: Boolean get() = publicState.turnPlayerId == myPlayerId
    val winnerId: Int? get() = publicState.winnerId

    /**
     * Excludes the viewing player and anyone with no ships left, so eliminated opponents cannot be
     * picked.
     */
    val targets: List<PvpPublicPlayer>
        get() = publicState.players.filter { it.id != myPlayerId && it.aliveShips > 0 }

    val selectedTarget: PvpPublicPlayer?
        get() = publicState.players.find { it.id == selectedTargetId }
}
