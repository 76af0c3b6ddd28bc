/*
 * Binds updateCardDrag to a config, board bounds and drag holders, giving an offset-only callback
 * for pointer movement in drags that begin on the board.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig

/**
 * Like UpdateCardDragReference, this callback takes no boardDragGrabOffset, so any grab offset set
 * when the drag began stays as it was during updates.
 */
private class UpdateCardDragFromBoardReference(
    private val config: GameConfig,
    private val draggedShipId: MutableState<Int?>,
    private val dragPoint: MutableState<Offset?>,
    private val currentBoardBounds: State<Rect?>,
    private val dragCell: MutableState<Cell?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = updateCardDrag(
        config = config,
        draggedShipId = draggedShipId,
        dragPoint = dragPoint,
        currentBoardBounds = currentBoardBounds,
        dragCell = dragCell,
        offset = offset
    )
}
