/*
 * Exposes the view model's reset as a no-argument callback that calls it on every invoke.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

private class ResetPlacementAction(
    private val viewModel: FleetPlacementViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.reset()
    }
}
