/*
 * Exposes FleetPlacementViewModel.removeSelected as a no-argument callback bound to one view
 * model.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

private class RemoveSelectedReference(
    private val viewModel: FleetPlacementViewModel
) : () -> Unit {
    override fun invoke() = viewModel.removeSelected()
}
