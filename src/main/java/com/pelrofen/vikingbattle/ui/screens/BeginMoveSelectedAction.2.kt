package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * It takes no cell, so the ship that moves is the view model's current selection.
 */
private class BeginMoveSelectedAction(
    private val viewModel: FleetPlacementViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.beginMoveSelected()
    }
}
