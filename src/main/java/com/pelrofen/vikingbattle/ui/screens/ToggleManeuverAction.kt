/*
 * A no-argument callback that calls the view model's toggleManeuver each time it is invoked.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class ToggleManeuverAction(
    private val viewModel: BattleViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleManeuver()
    }
}
