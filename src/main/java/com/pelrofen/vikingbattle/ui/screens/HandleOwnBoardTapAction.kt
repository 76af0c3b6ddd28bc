/*
 * Turns a tap on the player's own board into a call to handleOwnBoardTap, bundling the view model,
 * the battle snapshot state and the maneuver ship id holder.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class HandleOwnBoardTapAction(
    private val viewModel: BattleViewModel,
    private val stateDelegate: State<BattleSnapshot>,
    private val maneuverShipIdDelegate: MutableState<Int?>
) : (Cell) -> Unit {
    /**
     * The State objects are passed rather than their values, so the helper reads the snapshot as
     * it is at tap time and can write a new ship id back.
     */
    override fun invoke(cell: Cell) {
        handleOwnBoardTap(
            viewModel = viewModel,
            state = stateDelegate,
            maneuverShipId = maneuverShipIdDelegate,
            cell = cell
        )
    }
}
