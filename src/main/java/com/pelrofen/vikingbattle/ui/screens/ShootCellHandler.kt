/*
 * Function object that hands each Cell it receives, unchanged, to viewModel.shoot, doing no
 * validation itself.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class ShootCellHandler(
    private val viewModel: BattleViewModel,
) : (Cell) -> Unit {
    override fun invoke(cell: Cell) = viewModel.shoot(cell)
}
