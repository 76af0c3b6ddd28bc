/*
 * Starts a card drag from a card index and a pointer offset by forwarding both, with the config
 * and the drag holders, to startCardDrag.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig

/**
 * Each field is a state holder, not a value, so startCardDrag reads and writes them as they stand
 * at call time. Only currentBoardBounds is read-only.
 */
private class StartCardDragAction(
    private val config: GameConfig,
    private val draggedShipId: MutableState<Int?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
    private val currentBoardBounds: State<Rect?>,
    private val dragCell: MutableState<Cell?>
) : (Int, Offset) -> Unit {
    override fun invoke(index: Int, offset: Offset) {
        // The card index is passed on as shipId.
        startCardDrag(
            config = config,
            draggedShipId = draggedShipId,
            dragPoint = dragPoint,
            boardDragGrabOffset = boardDragGrabOffset,
            currentBoardBounds = currentBoardBounds,
            dragCell = dragCell,
            shipId = index,
            offset = offset
        )
    }
}
