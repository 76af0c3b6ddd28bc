/*
 * Forwards each pointer offset during a card drag to updateCardDrag, together with the config, the
 * drag holders and the board bounds.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig

private class UpdateCardDragAction(
    private val config: GameConfig,
    private val draggedShipId: MutableState<Int?>,
    private val dragPoint: MutableState<Offset?>,
    private val currentBoardBounds: State<Rect?>,
    private val dragCell: MutableState<Cell?>
) : (Offset) -> Unit {
    /**
     * The boardDragGrabOffset holder is not passed, so updateCardDrag cannot change it through
     * this action. The bounds come from a read-only State whose Rect may be null.
     */
    override fun invoke(offset: Offset) {
        updateCardDrag(
            config = config,
            draggedShipId = draggedShipId,
            dragPoint = dragPoint,
            currentBoardBounds = currentBoardBounds,
            dragCell = dragCell,
            offset = offset
        )
    }
}
