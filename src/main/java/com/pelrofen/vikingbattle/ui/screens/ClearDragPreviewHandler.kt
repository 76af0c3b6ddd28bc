/*
 * Bundles the four drag holders into a no-argument callback that passes them to clearDragPreview,
 * so a caller can trigger it without capturing each holder itself.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.model.Cell

internal class ClearDragPreviewHandler(
    private val draggedShipId: MutableState<Int?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
) : () -> Unit {
    override fun invoke() {
        clearDragPreview(
            draggedShipId = draggedShipId,
            dragCell = dragCell,
            dragPoint = dragPoint,
            boardDragGrabOffset = boardDragGrabOffset,
        )
    }
}
