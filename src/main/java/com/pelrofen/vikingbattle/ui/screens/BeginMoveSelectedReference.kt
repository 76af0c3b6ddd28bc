/*
 * Exposes FleetPlacementViewModel.beginMoveSelected as a no-argument callback bound to a single
 * view model.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

private class BeginMoveSelectedReference(
    private val viewModel: FleetPlacementViewModel
) : () -> Unit {
    override fun invoke() = viewModel.beginMoveSelected()
}
