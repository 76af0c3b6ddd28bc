/*
 * Tracks the first pointer while it is pressed and writes its position and the board cell under it
 * into shared MutableState. Both values are cleared once the pointer is released. Events are read
 * in the Final pass and never consumed, so drag and zoom handling on the same board still goes
 * ahead. The loop runs until the pointer input coroutine is cancelled.
 */
package com.pelrofen.vikingbattle.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.pelrofen.vikingbattle.domain.model.Cell

private class BattleBoardMagnifierHandler(
    private val magnifierEnabled: Boolean,
    private val boardSize: Int,
    private val currentViewport: State<BoardViewport>,
    private val magnifierCell: MutableState<Cell?>,
    private val magnifierPoint: MutableState<Offset?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!magnifierEnabled) return

        awaitPointerEventScope {
            // Track the pressed pointer; clear the magnifier once it is released.
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Final)
                // Only the first change counts, so extra fingers are ignored. An event with no
                // changes is treated as a release.
                val change = event.changes.firstOrNull()
                if (change?.pressed == true) {
                    magnifierPoint.value = change.position
                    // The cell is null when the press falls outside the board, while the point
                    // stays set.
                    magnifierCell.value = cellAtOffset(change.position, size, boardSize, currentViewport.value)
                } else {
                    magnifierCell.value = null
                    magnifierPoint.value = null
                }
            }
        }
    }
}
