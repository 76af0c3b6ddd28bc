package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * It takes no arguments, so every placement choice is made inside autoPlace.
 */
private class AutoPlaceAction(
    private val viewModel: FleetPlacementViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.autoPlace()
    }
}
