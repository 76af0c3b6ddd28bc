package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * Zero-argument action forwarding to autoPlace on the held view model.
 * It takes no arguments, so every placement choice is made inside autoPlace.
 */
internal class AutoPlaceAction(
    private val viewModel: FleetPlacementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.autoPlace()
    }
}
