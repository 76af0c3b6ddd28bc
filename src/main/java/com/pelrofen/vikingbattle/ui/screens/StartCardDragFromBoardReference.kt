/*
 * Binds startCardDrag for drags that begin on the board, using the same parameters as
 * StartCardDragReference.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig

/**
 * Passing holders shared with the card-list callbacks lets a drag that starts here be updated and
 * finished by those other callbacks.
 */
private class StartCardDragFromBoardReference(
    private val config: GameConfig,
    private val draggedShipId: MutableState<Int?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
    private val currentBoardBounds: State<Rect?>,
    private val dragCell: MutableState<Cell?>
) : (Int, Offset) -> Unit {
    /**
     * The call is identical to StartCardDragReference.invoke, so card and board starts leave the
     * shared holders in the same shape.
     */
    override fun invoke(shipId: Int, offset: Offset) = startCardDrag(
        config = config,
        draggedShipId = draggedShipId,
        dragPoint = dragPoint,
        boardDragGrabOffset = boardDragGrabOffset,
        currentBoardBounds = currentBoardBounds,
        dragCell = dragCell,
        shipId = shipId,
        offset = offset
    )
}
