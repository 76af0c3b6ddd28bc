/*
 * Forwards each cell reported during a board drag to updateBoardDrag, together with the dragged
 * ship id, grab offset and drag cell holders.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState

import com.pelrofen.vikingbattle.domain.model.Cell

internal class UpdateBoardDragAction(
    private val draggedShipId: MutableState<Int?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
    private val dragCell: MutableState<Cell?>
) : (Cell) -> Unit {
    /**
     * Unlike the card-drag actions, no dragPoint or config is passed here.
     */
    override fun invoke(cell: Cell) {
        updateBoardDrag(
            draggedShipId = draggedShipId,
            boardDragGrabOffset = boardDragGrabOffset,
            dragCell = dragCell,
            cell = cell
        )
    }
}
