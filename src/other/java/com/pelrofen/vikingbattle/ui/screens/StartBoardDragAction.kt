/*
 * Begins a board drag from a cell by forwarding it to startBoardDrag with the placement UI state
 * and the four drag holders.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState

/**
 * state is a read-only State<PlacementUiState>, so startBoardDrag reads the placement as it stands
 * at the call but cannot replace it through this holder.
 */
private class StartBoardDragAction(
    private val state: State<PlacementUiState>,
    private val draggedShipId: MutableState<Int?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>
) : (Cell) -> Unit {
    override fun invoke(cell: Cell) {
        startBoardDrag(
            state = state,
            draggedShipId = draggedShipId,
            boardDragGrabOffset = boardDragGrabOffset,
            dragCell = dragCell,
            dragPoint = dragPoint,
            cell = cell
        )
    }
}
