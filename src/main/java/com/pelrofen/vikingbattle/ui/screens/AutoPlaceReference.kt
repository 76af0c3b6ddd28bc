/*
 * Exposes FleetPlacementViewModel.autoPlace as a no-argument callback bound to one view model.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

private class AutoPlaceReference(
    private val viewModel: FleetPlacementViewModel
) : () -> Unit {
    override fun invoke() = viewModel.autoPlace()
}
