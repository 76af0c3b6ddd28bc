/*
 * Binds finishCardDrag to the config, view model, board bounds and all four drag holders, giving
 * an offset-only callback for the end of a card drag.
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
 * This is the only drag callback here that holds the view model, so finishCardDrag alone can pass
 * the drop on to placement logic.
 */
internal class FinishCardDragReference(
    private val config: GameConfig,
    private val viewModel: FleetPlacementViewModel,
    private val draggedShipId: MutableState<Int?>,
    private val currentBoardBounds: State<Rect?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>
) : (Offset) -> Unit {
    /**
     * All four drag holders are passed, so finishCardDrag can reach every piece of drag state.
     */
    override fun invoke(offset: Offset) = finishCardDrag(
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
