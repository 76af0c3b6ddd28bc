/*
 * Turns startBoardDrag into a callback that takes the board cell where a drag begins. It holds the
 * placement state, the carried ship id and the drag holders that the board update and finish
 * handlers also take, and passes them to startBoardDrag with startCell.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState

internal class StartBoardDragHandler(
    private val state: State<PlacementUiState>,
    private val carriedShipId: MutableState<Int?>,
    private val draggedShipId: MutableState<Int?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
) : (Cell) -> Unit {
    override fun invoke(startCell: Cell) {
        startBoardDrag(
            state = state,
            carriedShipId = carriedShipId,
            draggedShipId = draggedShipId,
            boardDragGrabOffset = boardDragGrabOffset,
            dragCell = dragCell,
            dragPoint = dragPoint,
            cell = startCell,
        )
    }
}
