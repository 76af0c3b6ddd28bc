package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * The ship id is passed through without any check in this class.
 * There is no range check here; the index goes to selectShip unchanged.
 */
internal class SelectShipAction(
    private val viewModel: FleetPlacementViewModel,
) : (Int) -> Unit {
    override fun invoke(shipId: Int) {
        viewModel.selectShip(shipId)
    }
}
