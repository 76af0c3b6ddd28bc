/*
 * A no-argument callback that calls armShield on the view model each time it is invoked.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class ArmShieldAction(
    private val viewModel: BattleViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.armShield()
    }
}
