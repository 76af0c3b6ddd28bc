package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * Zero-argument action forwarding to beginMoveSelected on the held view model.
 * It takes no cell, so the ship that moves is the view model's current selection.
 */
internal class BeginMoveSelectedAction(
    private val viewModel: FleetPlacementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.beginMoveSelected()
    }
}
