/*
 * Forwards a no-argument callback to the view model's cancelTrident, so the screen can pass it as
 * a handler.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class CancelTridentAction(
    private val viewModel: BattleViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelTrident()
    }
}
