/*
 * Exposes the view model's useBats call as a no-argument callback for the screen.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class UseBatsAction(
    private val viewModel: BattleViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.useBats()
    }
}
