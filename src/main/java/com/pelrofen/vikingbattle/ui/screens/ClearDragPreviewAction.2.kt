package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.model.Cell

/**
 * Holds the drag state holders themselves, not their values, so invoking clears whatever they hold
 * at that moment.
 */
internal class ClearDragPreviewAction(
    private val draggedShipId: MutableState<Int?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>
) : () -> Unit {
    override fun invoke() = clearDragPreview(draggedShipId, dragCell, dragPoint, boardDragGrabOffset)
}
