/*
 * Binds clearDragPreview to the four drag holders, giving a no-argument callback that runs it on
 * exactly that shared drag state.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.model.Cell

private class ClearDragPreviewReference(
    private val draggedShipId: MutableState<Int?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>
) : () -> Unit {
    override fun invoke() = clearDragPreview(draggedShipId, dragCell, dragPoint, boardDragGrabOffset)
}
