/*
 * Turns the view model's useDragons call into a no-argument callback for the screen.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class UseDragonsAction(
    private val viewModel: BattleViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.useDragons()
    }
}
