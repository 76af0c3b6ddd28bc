/*
 * Adapts handleOwnBoardTap to a (Cell) -> Unit by binding the view model and two state holders at
 * construction. Because the holders are stored rather than their values, the helper reads current
 * values on every call, not those present at construction.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class OwnBoardTapHandler(
    private val viewModel: BattleViewModel,
    private val state: State<BattleSnapshot>,
    private val maneuverShipId: MutableState<Int?>,
) : (Cell) -> Unit {
    override fun invoke(cell: Cell) = handleOwnBoardTap(viewModel, state, maneuverShipId, cell)
}
