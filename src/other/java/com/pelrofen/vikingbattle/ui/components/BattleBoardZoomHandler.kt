/*
 * Turns pinch and pan gestures into a new BoardViewport and passes it to onViewportChange. Each
 * gesture step zooms the current viewport around the normalized centroid, adds the normalized pan
 * and then clamps to the board size. The caller has to store the result back into currentViewport,
 * because the next step builds on that value.
 */
package com.pelrofen.vikingbattle.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class BattleBoardZoomHandler(
    private val boardSize: Int,
    private val currentViewport: State<BoardViewport>,
    private val onViewportChange: ((BoardViewport) -> Unit)?
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With no listener, no transform detection is installed at all.
        val viewportChange = onViewportChange ?: return
        detectTransformGestures(
            panZoomLock = false
        ) { centroid, pan, zoom, _ ->
            // Centroid and pan are converted to fractions of the board size.
            val normalizedCentroid = Offset(
                x = centroid.x / size.width.coerceAtLeast(1),
                y = centroid.y / size.height.coerceAtLeast(1)
            )
            // The gesture zoom is the change since the previous event, so multiplying makes it add
            // up: at zoom 2.0, a step of 1.1 targets 2.2.
            val zoomedViewport = currentViewport.value.zoomedAround(
                anchor = normalizedCentroid,
                nextZoom = currentViewport.value.zoom * zoom
            )
            // The divisor is at least 1, so a zero-sized node gives finite fractions. A 54px pan
            // on a 540px width becomes 0.1.
            val normalizedPan = Offset(
                x = pan.x / size.width.coerceAtLeast(1),
                y = pan.y / size.height.coerceAtLeast(1)
            )
            // Pan is added after the zoom, and clamping comes last, so the combined result stays
            // within the bounds for boardSize.
            viewportChange(
                zoomedViewport.copy(
                    pan = zoomedViewport.pan + normalizedPan
                ).clamped(boardSize)
            )
        }
    }
}
