package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.components.BattleBoard
import com.pelrofen.vikingbattle.ui.multiplayer.PvpViewState
import com.pelrofen.vikingbattle.ui.theme.ember

// Draws either the selected enemy's board (shootable on our turn) or the player's own fleet.
// The last attack is flashed only on the board of the player it targeted.
@Composable
private fun PvpBoard(
    state: PvpViewState,
    tab: PvpBoardTab,
    actionPending: Boolean,
    onShoot: (Cell) -> Unit,
    modifier: Modifier
) {
    val lastAttack = state.publicState.lastAttack
    if (tab == PvpBoardTab.ENEMY) {
        // With no target selected, the enemy tab draws nothing.
        val target = state.selectedTarget ?: return
        // The flash shows only when the last attack hit this selected target, not another player.
        val pvpAttackFlash = lastAttack.takeIf { it?.targetId == target.id }?.cell
        // Only the target's sunk cells are passed as ship cells, so its unsunk ships stay hidden.
        // Shooting is enabled only on our turn, before a winner exists, and while no action is
        // pending.
        BattleBoard(
            boardSize = state.boardSize,
            terrain = state.terrain,
            ownShipCells = target.sunkCells,
            enemyAttacks = target.attacks,
            sunkShipCells = target.sunkCells,
            highlightCells = emptySet(),
            lastAttackCell = setOfNotNull(pvpAttackFlash),
            accent = ember,
            canAttack = state.myTurn && state.winnerId == null && !actionPending,
            onAttackCell = onShoot,
            modifier = modifier,
            title = "Флот ${target.name}"
        )
    } else {
        // If our id is missing from the public player list, the board shows no incoming attacks.
        val me = state.publicState.players.firstOrNull { it.id == state.myPlayerId }
        val myOccupied = state.myShips.flatMap { it.cells }.toSet()
        val mySunk = state.myShips.filter { ship -> ship.isSunk }.flatMap { it.cells }.toSet()
        val pvpAttackFlash = lastAttack.takeIf { it?.targetId == state.myPlayerId }?.cell
        // Our own fleet is never shootable, so taps are ignored.
        BattleBoard(
            boardSize = state.boardSize,
            terrain = state.terrain,
            ownShipCells = myOccupied,
            enemyAttacks = me?.attacks.orEmpty(),
            sunkShipCells = mySunk,
            highlightCells = emptySet(),
            lastAttackCell = setOfNotNull(pvpAttackFlash),
            accent = ember,
            canAttack = false,
            onAttackCell = {},
            modifier = modifier,
            title = "Мой флот"
        )
    }
}
