/*
 * Function object that forwards each no-argument call to viewModel.armShield unchanged.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class ArmShieldHandler(
    private val viewModel: BattleViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.armShield()
}
