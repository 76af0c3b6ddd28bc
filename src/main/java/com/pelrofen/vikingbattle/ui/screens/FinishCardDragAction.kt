/*
 * Turns a pointer offset into a call to finishCardDrag. It bundles the game config, the view model
 * and the drag holders so that a plain (Offset) -> Unit callback can end a card drag.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

/**
 * currentBoardBounds is a read-only State, unlike the MutableState drag holders beside it. Neither
 * this action nor finishCardDrag can set the bounds through it, and the Rect it holds may be null.
 */
private class FinishCardDragAction(
    private val config: GameConfig,
    private val viewModel: FleetPlacementViewModel,
    private val draggedShipId: MutableState<Int?>,
    private val currentBoardBounds: State<Rect?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        finishCardDrag(
            config = config,
            viewModel = viewModel,
            draggedShipId = draggedShipId,
            currentBoardBounds = currentBoardBounds,
            dragCell = dragCell,
            dragPoint = dragPoint,
            boardDragGrabOffset = boardDragGrabOffset,
            offset = offset
        )
    }
}
