package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * There is no range check here; the index goes to selectShip unchanged.
 */
private class SelectShipAction(
    private val viewModel: FleetPlacementViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectShip(index)
    }
}
