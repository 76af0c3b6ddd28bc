/*
 * Adapts the view model's shoot to a (Cell) -> Unit callback, so the board can send the tapped
 * cell straight to it.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class ShootCellAction(
    private val viewModel: BattleViewModel
) : (Cell) -> Unit {
    override fun invoke(cell: Cell) {
        viewModel.shoot(cell)
    }
}
