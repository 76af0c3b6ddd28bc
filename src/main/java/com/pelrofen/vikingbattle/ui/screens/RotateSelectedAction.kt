package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * Zero-argument action forwarding to rotateSelected on the held view model.
 * It takes no argument, so it rotates whatever ship the view model has selected.
 */
internal class RotateSelectedAction(
    private val viewModel: FleetPlacementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.rotateSelected()
    }
}
