package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * Zero-argument action forwarding to removeSelected on the held view model.
 * It takes no index and acts on the view model's current selection.
 */
internal class RemoveSelectedAction(
    private val viewModel: FleetPlacementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeSelected()
    }
}
