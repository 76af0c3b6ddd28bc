/*
 * Maps between board cells and a unit-square screen, where a board point u in [0, 1] is drawn at
 * 0.5 + (u − 0.5)·zoom + pan. screenPoint applies that formula to cell centers, and cellAt inverts
 * it to find the cell under a point. visibleColumns and visibleRows invert the screen edges 0 and
 * 1 to choose the cells worth drawing. zoomedAround recomputes pan so a chosen point stays still,
 * then passes the result through clamped so the zoomed board still covers the whole screen.
 */
package com.pelrofen.vikingbattle.ui.components

import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.model.Cell
import kotlin.math.floor

/**
 * Pure board viewport math for one normalized square board.
 *
 * Coordinates are normalized to a unit square, so the model is independent of pixel size:
 * `zoom = 1` fits the whole board, and a larger zoom enlarges the board beyond the viewport.
 */
data class BoardViewport(
    /** Current board zoom, where 1 means the board fits the viewport exactly. */
    val zoom: Float = 1f,
    /** Horizontal and vertical pan in normalized board-size units. */
    val pan: Offset = Offset.Zero,
) {
    /** Keeps zoom bounded and prevents empty space from appearing past any board edge. */
    fun clamped(@Suppress("UNUSED_PARAMETER") boardSize: Int): BoardViewport {
        val safeZoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Near zoom 1 the pan limit is about zero, so the state snaps straight to the identity
        // view.
        if (safeZoom <= MIN_ZOOM + 0.001f) return BoardViewport(zoom = MIN_ZOOM, pan = Offset.Zero)

        // At zoom z the board spans width z centered on 0.5 + pan, so it covers [0, 1] only while
        // |pan| ≤ (z − 1)/2; at zoom 3 the limit is 1.
        val limit = (safeZoom - 1f) / 2f
        return copy(
            zoom = safeZoom,
            pan = Offset(
                x = pan.x.coerceIn(-limit, limit),
                y = pan.y.coerceIn(-limit, limit),
            ),
        )
    }

    /** Converts a model cell center to a point inside the unit square. */
    fun screenPoint(
        cell: Cell,
        boardSize: Int,
    ): Offset = Offset(
        x = 0.5f + (((cell.col + 0.5f) / boardSize - 0.5f) * zoom) + pan.x,
        y = 0.5f + (((cell.row + 0.5f) / boardSize - 0.5f) * zoom) + pan.y,
    )

    /** Keeps the board point below [anchor] under roughly the same normalized screen position. */
    fun zoomedAround(
        anchor: Offset,
        nextZoom: Float,
    ): BoardViewport {
        val safeNextZoom = nextZoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        val safeCurrentZoom = zoom.coerceAtLeast(MIN_ZOOM)
        // Offset from the board center of the point under anchor, in unscaled board units;
        // rescaling it by the new zoom keeps that point at anchor, until clamping may shift it.
        val contentAnchor = Offset(
            x = (anchor.x - 0.5f - pan.x) / safeCurrentZoom,
            y = (anchor.y - 0.5f - pan.y) / safeCurrentZoom,
        )

        // clamped ignores its argument, so the 1 passed here has no effect.
        return copy(
            zoom = safeNextZoom,
            pan = Offset(
                x = (anchor.x - 0.5f) - contentAnchor.x * safeNextZoom,
                y = (anchor.y - 0.5f) - contentAnchor.y * safeNextZoom,
            ),
        ).clamped(boardSize = 1)
    }

    /**
     * One pinch step: zooms by [zoomChange] around [centroidInsideSquare] (a point of the unit
     * square), adds [panBy] (a fraction of the board side), then clamps for [boardSize].
     */
    fun zoomed(
        zoomChange: Float,
        panBy: Offset,
        centroidInsideSquare: Offset,
        boardSize: Int,
    ): BoardViewport {
        val zoomedViewport = zoomedAround(anchor = centroidInsideSquare, nextZoom = zoom * zoomChange)
        return zoomedViewport.copy(pan = zoomedViewport.pan + panBy).clamped(boardSize)
    }

    /**
     * Converts a normalized rendering point to a board cell.
     * Returns null for points in empty viewport space outside the board.
     */
    fun cellAt(
        point: Offset,
        boardSize: Int,
    ): Cell? {
        // Prevents the division by zoom below.
        if (zoom <= 0f) return null
        // Inverse of screenPoint: with zoom 2, zero pan and an 8-cell board, x 0.5 maps back to
        // 0.5, which is column 4.
        val x = 0.5f + ((point.x - 0.5f - pan.x) / zoom)
        val y = 0.5f + ((point.y - 0.5f - pan.y) / zoom)
        val col = floor(x * boardSize).toInt()
        val row = floor(y * boardSize).toInt()
        val cell = Cell(row = row, col = col)
        return cell.takeIf { it.isInside(boardSize) }
    }

    fun visibleColumns(boardSize: Int): IntRange {
        val safeZoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Board coordinates seen at screen edges 0 and 1; at zoom 2, pan 0 and board 8 they are
        // 0.25 and 0.75, giving indices 2 and 6, widened to 1..7.
        return visibleIndexRange(
            start = 0.5f + ((-0.5f - pan.x) / safeZoom),
            end = 0.5f + ((0.5f - pan.x) / safeZoom),
            boardSize = boardSize,
        )
    }

    fun visibleRows(boardSize: Int): IntRange {
        val safeZoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        return visibleIndexRange(
            start = 0.5f + ((-0.5f - pan.y) / safeZoom),
            end = 0.5f + ((0.5f - pan.y) / safeZoom),
            boardSize = boardSize,
        )
    }

    /** Index range covering the visible span, widened by one cell on each side. */
    private fun visibleIndexRange(
        start: Float,
        end: Float,
        boardSize: Int,
    ): IntRange {
        val firstIndex = floor(start * boardSize).toInt().coerceIn(0, boardSize - 1)
        val lastIndex = floor(end * boardSize).toInt().coerceIn(0, boardSize - 1)
        // Both indices are clamped into 0 until boardSize before widening, so the one-cell margin
        // never leaves the board.
        val first = (minOf(firstIndex, lastIndex) - 1).coerceAtLeast(0)
        val last = (maxOf(firstIndex, lastIndex) + 1).coerceAtMost(boardSize - 1)
        return first..last
    }

    companion object {
        /** One zoom unit is exactly the whole square board. */
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 6f

        val identity = BoardViewport()

        /**
         * Always returns the identity view for any board size, because zoom 1 with no pan already
         * fits the whole board.
         */
        @Suppress("FunctionOnlyReturningConstant")
        fun fitViewport(boardSize: Int): BoardViewport = identity
    }
}
