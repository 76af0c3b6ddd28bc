/*
 * Wraps finishBoardDrag as a callback that receives the cell where a board drag is dropped. Unlike
 * the update handler, it also holds the view model and the drag point holder, and passes all of
 * them to finishBoardDrag with dropCell.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

internal class FinishBoardDragHandler(
    private val viewModel: FleetPlacementViewModel,
    private val draggedShipId: MutableState<Int?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
) : (Cell) -> Unit {
    override fun invoke(dropCell: Cell) {
        finishBoardDrag(
            viewModel = viewModel,
            draggedShipId = draggedShipId,
            boardDragGrabOffset = boardDragGrabOffset,
            dragCell = dragCell,
            dragPoint = dragPoint,
            cell = dropCell,
        )
    }
}
