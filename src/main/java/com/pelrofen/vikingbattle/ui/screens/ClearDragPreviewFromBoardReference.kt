/*
 * Calls clearDragPreview on the same four holders as ClearDragPreviewReference, giving a separate
 * no-argument callback for the board path.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.model.Cell

private class ClearDragPreviewFromBoardReference(
    private val draggedShipId: MutableState<Int?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>
) : () -> Unit {
    override fun invoke() = clearDragPreview(draggedShipId, dragCell, dragPoint, boardDragGrabOffset)
}
