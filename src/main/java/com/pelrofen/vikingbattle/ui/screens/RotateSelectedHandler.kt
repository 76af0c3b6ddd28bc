/*
 * Exposes viewModel.rotateSelected as a no-argument function value for UI callbacks.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

private class RotateSelectedHandler(private val viewModel: FleetPlacementViewModel) : () -> Unit {
    override fun invoke() = viewModel.rotateSelected()
}
