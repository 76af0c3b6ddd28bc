/*
 * Gives the view model's reset a () -> Unit form that is visible across the module.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

internal class ResetPlacementControlAction(
    private val viewModel: FleetPlacementViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.reset()
    }
}
