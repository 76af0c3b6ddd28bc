package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * It takes no argument, so it rotates whatever ship the view model has selected.
 */
private class RotateSelectedAction(
    private val viewModel: FleetPlacementViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.rotateSelected()
    }
}
