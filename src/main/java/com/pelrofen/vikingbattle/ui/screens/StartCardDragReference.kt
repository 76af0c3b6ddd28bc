/*
 * Binds startCardDrag to a fixed config and set of drag holders, yielding a callback that takes a
 * ship id and a pointer offset.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig

/**
 * The board bounds arrive as read-only State, so this callback sees the current bounds but cannot
 * change them.
 */
private class StartCardDragReference(
    private val config: GameConfig,
    private val draggedShipId: MutableState<Int?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
    private val currentBoardBounds: State<Rect?>,
    private val dragCell: MutableState<Cell?>
) : (Int, Offset) -> Unit {
    /**
     * The holders are forwarded by reference, so writes made by startCardDrag reach every reader
     * of the same instances.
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
