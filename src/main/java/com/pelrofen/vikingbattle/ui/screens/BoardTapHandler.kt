/*
 * Turns the view model into a one-cell function, so each board tap goes straight to
 * handleBoardTap.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

internal class BoardTapHandler(
    private val viewModel: FleetPlacementViewModel,
) : (Cell) -> Unit {
    override fun invoke(cell: Cell) {
        viewModel.handleBoardTap(cell)
    }
}
