/*
 * Turns a cell callback into a call to finishBoardDrag, handing over the view model, the four drag
 * holders and the cell in one step.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

internal class FinishBoardDragAction(
    private val viewModel: FleetPlacementViewModel,
    private val draggedShipId: MutableState<Int?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>
) : (Cell) -> Unit {
    /**
     * The holders are kept rather than their values, so each call sees, and may change, whatever
     * they hold at that moment.
     */
    override fun invoke(cell: Cell) {
        finishBoardDrag(
            viewModel = viewModel,
            draggedShipId = draggedShipId,
            boardDragGrabOffset = boardDragGrabOffset,
            dragCell = dragCell,
            dragPoint = dragPoint,
            cell = cell
        )
    }
}
