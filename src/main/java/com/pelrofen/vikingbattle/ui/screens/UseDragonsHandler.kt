/*
 * Function object that forwards each no-argument call to viewModel.useDragons unchanged.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class UseDragonsHandler(
    private val viewModel: BattleViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.useDragons()
}
