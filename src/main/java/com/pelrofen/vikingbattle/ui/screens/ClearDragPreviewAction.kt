package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.pelrofen.vikingbattle.domain.model.Cell

/**
 * It touches only the four drag holders and never the view model, so clearing a preview leaves
 * placement unchanged.
 * Holds the drag state holders themselves, not their values, so invoking clears whatever they hold
 * at that moment.
 */
internal class ClearDragPreviewAction(
    private val draggedShipId: MutableState<Int?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>
) : () -> Unit {
    override fun invoke() {
        clearDragPreview(
            draggedShipId = draggedShipId,
            dragCell = dragCell,
            dragPoint = dragPoint,
            boardDragGrabOffset = boardDragGrabOffset
        )
    }
}
