/*
 * Packs the four drag-preview states into a zero-argument action that hands them all to
 * clearDragPreview in one call.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.pelrofen.vikingbattle.domain.model.Cell

internal class ClearCardDragPreviewHandler(
    private val draggedShipId: MutableState<Int?>,
    private val dragCell: MutableState<Cell?>,
    private val dragPoint: MutableState<Offset?>,
    private val boardDragGrabOffset: MutableState<Cell?>,
) : () -> Unit {
    override fun invoke() {
        // dragCell and boardDragGrabOffset are both MutableState<Cell?>, so swapping them here
        // would still compile; keep this order.
        clearDragPreview(draggedShipId, dragCell, dragPoint, boardDragGrabOffset)
    }
}
