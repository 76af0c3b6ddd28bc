/*
 * Passes a tapped board cell straight to the view model's handleBoardTap, so it fits any (Cell) ->
 * Unit callback.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

private class HandleBoardTapAction(
    private val viewModel: FleetPlacementViewModel
) : (Cell) -> Unit {
    override fun invoke(cell: Cell) {
        viewModel.handleBoardTap(cell)
    }
}
