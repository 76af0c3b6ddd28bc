/*
 * Binds the config, drag states and board bounds into a single-offset callback that sends each
 * drag movement to updateCardDrag.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig

/**
 * Unlike the start handler, this one holds no grab offset, so updateCardDrag never receives
 * boardDragGrabOffset.
 */
internal class UpdateCardDragHandler(
    private val config: GameConfig,
    private val draggedShipId: MutableState<Int?>,
    private val dragPoint: MutableState<Offset?>,
    private val currentBoardBounds: State<Rect?>,
    private val dragCell: MutableState<Cell?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The new offset is passed last, after the bound states.
        updateCardDrag(config, draggedShipId, dragPoint, currentBoardBounds, dragCell, offset)
    }
}
