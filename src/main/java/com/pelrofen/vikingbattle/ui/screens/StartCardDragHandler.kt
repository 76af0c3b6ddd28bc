/*
 * Binds the game config, drag states and board bounds into a (shipId, offset) callback that starts
 * a ship-card drag through startCardDrag.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig

/**
 * currentBoardBounds is read-only State and may hold null, while the other four states are
 * mutable.
 */
internal class StartCardDragHandler(
    private val config: GameConfig,
    private val draggedShipId: MutableState<Int?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
    private val currentBoardBounds: State<Rect?>,
    private val dragCell: MutableState<Cell?>,
) : (Int, Offset) -> Unit {
    override fun invoke(shipId: Int, offset: Offset) {
        // The call values shipId and offset go last; dragCell and boardDragGrabOffset share one
        // type, so swapping them would still compile.
        startCardDrag(config, draggedShipId, dragPoint, boardDragGrabOffset, currentBoardBounds, dragCell, shipId, offset)
    }
}
