/*
 * Wraps startBoardDrag as a Cell callback, capturing the placement state and the five drag holders
 * once so that a board tap can start a drag.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState

internal class StartBoardDragReference(
    private val state: State<PlacementUiState>,
    private val carriedShipId: MutableState<Int?>,
    private val draggedShipId: MutableState<Int?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>
) : (Cell) -> Unit {
    /**
     * Each call passes the same captured holder instances plus the touched cell, so anything
     * startBoardDrag writes is visible to other code that shares these holders.
     */
    override fun invoke(cell: Cell) = startBoardDrag(
        state = state,
        carriedShipId = carriedShipId,
        draggedShipId = draggedShipId,
        boardDragGrabOffset = boardDragGrabOffset,
        dragCell = dragCell,
        dragPoint = dragPoint,
        cell = cell
    )
}
