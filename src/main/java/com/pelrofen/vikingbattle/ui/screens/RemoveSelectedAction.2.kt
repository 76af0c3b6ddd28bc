package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * It takes no index and acts on the view model's current selection.
 */
private class RemoveSelectedAction(
    private val viewModel: FleetPlacementViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.removeSelected()
    }
}
