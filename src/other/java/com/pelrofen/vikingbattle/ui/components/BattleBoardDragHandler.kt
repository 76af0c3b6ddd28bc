/*
 * Turns drag gestures on the board into cell callbacks, using cellAtOffset and the latest viewport
 * to map each pointer position to a cell. A drag reports start, moves and end on cells, and it is
 * reported as a cancel if it never touched a cell. Reading currentViewport.value in each callback
 * picks up zoom or pan changes made during the drag.
 */
package com.pelrofen.vikingbattle.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.pelrofen.vikingbattle.domain.model.Cell

private class BattleBoardDragHandler(
    private val dragEnabled: Boolean,
    private val boardSize: Int,
    private val currentViewport: State<BoardViewport>,
    private val onCellDragStart: (Cell) -> Unit,
    private val onCellDrag: (Cell) -> Unit,
    private val onCellDragEnd: (Cell) -> Unit,
    private val onCellDragCancel: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When dragging is disabled, no drag detection is installed and no callbacks ever fire.
        if (!dragEnabled) return

        // Last board cell the drag passed over; null if it never hit one.
        var dragCell: Cell? = null
        detectDragGestures(
            onDragStart = { offset ->
                val cell = cellAtOffset(offset, size, boardSize, currentViewport.value)
                dragCell = cell
                if (cell != null) {
                    // Start only fires on a cell, but onCellDrag can still fire later if a drag
                    // that began off the board moves onto it.
                    onCellDragStart(cell)
                }
            },
            onDrag = { change, _ ->
                change.consume()
                val cell = cellAtOffset(change.position, size, boardSize, currentViewport.value)
                if (cell != null) {
                    // Positions off the board keep the last cell hit, so a drag that leaves the
                    // board still ends on that cell.
                    dragCell = cell
                    onCellDrag(cell)
                }
            },
            onDragEnd = {
                val cell = dragCell
                if (cell != null) {
                    onCellDragEnd(cell)
                } else {
                    // For example, a drag that began and stayed off the board ends here.
                    onCellDragCancel()
                }
            },
            onDragCancel = onCellDragCancel
        )
    }
}
