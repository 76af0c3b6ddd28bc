package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * Zero-argument action forwarding to rotateSelected on the held view model.
 */
internal class RotateSelectedAction(
    private val viewModel: FleetPlacementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.rotateSelected()
    }
}
