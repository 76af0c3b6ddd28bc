/*
 * Wraps the view model's armHorn call as a reusable no-argument callback.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class ArmHornAction(
    private val viewModel: BattleViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.armHorn()
    }
}
