/*
 * Function object forwarding each no-argument call straight to viewModel.toggleManeuver, holding
 * no state.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class ToggleManeuverReference(
    private val viewModel: BattleViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.toggleManeuver()
}
