/*
 * Wraps finishCardDrag as a function value taking the release position in window coordinates, so a
 * composable can pass it directly as a drop callback. It keeps the config, the view model and the
 * four shared drag holders, and passes them all to finishCardDrag.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel

private class FinishCardDragHandler(
    private val config: GameConfig,
    private val viewModel: FleetPlacementViewModel,
    private val draggedShipId: MutableState<Int?>,
    private val currentBoardBounds: State<Rect?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
) : (Offset) -> Unit {
    /**
     * Each release passes the stored holders as they are, so only releaseWindowOffset differs
     * between calls.
     */
    override fun invoke(releaseWindowOffset: Offset) {
        finishCardDrag(
            config = config,
            viewModel = viewModel,
            draggedShipId = draggedShipId,
            currentBoardBounds = currentBoardBounds,
            dragCell = dragCell,
            dragPoint = dragPoint,
            boardDragGrabOffset = boardDragGrabOffset,
            offset = releaseWindowOffset,
        )
    }
}
