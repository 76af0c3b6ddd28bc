package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * Zero-argument action forwarding to autoPlace on the held view model.
 */
internal class AutoPlaceAction(
    private val viewModel: FleetPlacementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.autoPlace()
    }
}
