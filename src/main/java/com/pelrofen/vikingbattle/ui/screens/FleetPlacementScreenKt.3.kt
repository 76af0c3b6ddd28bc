/*
 * Supports dragging ships during fleet placement: cellAt turns a pointer position inside the
 * board's measured bounds into a grid cell, DragShipGhost floats a small preview of the dragged
 * ship above the pointer, and ShipSilhouette draws a ship's cells scaled into any box. The ghost's
 * border turns green or red from the caller's validity flag, and cellCountLabel words a ship's
 * length in Russian.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.seaGlass
import kotlin.math.roundToInt

/**
 * Returns null when the board has not been measured yet or the point falls outside it. Example:
 * bounds 300 px wide with boardSize 10 give 30 px cells, so x = 95 lands in column 3.
 */
private fun cellAt(
    point: Offset,
    bounds: Rect?,
    boardSize: Int
): Cell? {
    val currentBounds = bounds ?: return null
    if (!currentBounds.contains(point)) return null

    val cellWidth = currentBounds.width / boardSize.toFloat()
    val cellHeight = currentBounds.height / boardSize.toFloat()
    // A collapsed rectangle or a negative board size makes the cell size zero or negative and
    // stops here.
    if (cellWidth <= 0f || cellHeight <= 0f) return null

    val col = ((point.x - currentBounds.left) / cellWidth).toInt()
    val row = ((point.y - currentBounds.top) / cellHeight).toInt()
    // Float rounding can still land on index boardSize, and a zero boardSize leaves no valid
    // index, so both cases return null.
    if (row !in 0 until boardSize || col !in 0 until boardSize) return null
    return Cell(row, col)
}

@Composable
private fun DragShipGhost(
    ship: DeploymentShip,
    point: Offset,
    valid: Boolean
) {
    val density = LocalDensity.current
    val width = 88.dp
    val height = 42.dp
    // The offset lambda and the pointer work in pixels, so the dp size is converted before
    // positioning.
    val widthPx = with(density) { width.toPx() }
    val heightPx = with(density) { height.toPx() }
    // Centers the ghost horizontally and places it just above the drag point.
    val offset = remember(point, widthPx, heightPx) {
        IntOffset(
            x = (point.x - widthPx / 2f).roundToInt(),
            y = (point.y - heightPx).roundToInt()
        )
    }

    Surface(
        modifier = Modifier
            .offset { offset }
            .size(width, height),
        shape = RoundedCornerShape(3.dp),
        color = seaGlass.copy(alpha = 0.9f),
        border = BorderStroke(
            1.dp,
            if (valid) Color(0xFF6DD6A5) else Color(0xFFFF6B5E)
        )
    ) {
        ShipSilhouette(
            ship = ship,
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp)
        )
    }
}

/**
 * Only an exact 1 takes the first form and only 2 to 4 the second; every other count, including 0
 * and 11 to 14, takes the third.
 */
private fun cellCountLabel(count: Int): String {
    return when (count) {
        1 -> "1 клетка"
        2, 3, 4 -> "$count клетки"
        else -> "$count клеток"
    }
}

@Composable
private fun ShipSilhouette(
    ship: DeploymentShip,
    modifier: Modifier = Modifier
) {
    val shipFill = Color(0xFF352315)
    val panel = Color(0xFF9A6534)
    Canvas(modifier = modifier) {
        // Scales the ship's cells to fit the canvas and centers them.
        val normalizedCells = ship.normalizedCells
        // maxOf throws on an empty list, so every ship needs at least one cell; the span counts
        // from index 0.
        val maxRow = normalizedCells.maxOf { it.row }
        val maxCol = normalizedCells.maxOf { it.col }
        val gridWidth = maxCol + 1
        val gridHeight = maxRow + 1
        // The 0.72 factor leaves a margin; a straight four-cell ship in an 80 by 34 px box gets
        // min(20, 34) × 0.72 = 14.4 px cells, 57.6 px wide, starting 11.2 px from the left.
        val cellSize = minOf(size.width / gridWidth, size.height / gridHeight) * 0.72f
        val totalWidth = cellSize * gridWidth
        val totalHeight = cellSize * gridHeight
        val startX = (size.width - totalWidth) / 2f
        val startY = (size.height - totalHeight) / 2f

        normalizedCells.forEach { cell ->
            val left = startX + cell.col * cellSize
            val top = startY + cell.row * cellSize
            drawRect(
                color = shipFill,
                topLeft = Offset(left, top),
                size = Size(cellSize, cellSize)
            )
            // Insetting by 2 px on each side leaves a dark outline around each cell.
            drawRect(
                color = panel,
                topLeft = Offset(left + 2f, top + 2f),
                size = Size(cellSize - 4f, cellSize - 4f)
            )
            drawRect(
                color = gold.copy(alpha = 0.55f),
                topLeft = Offset(left + cellSize * 0.2f, top + cellSize * 0.22f),
                size = Size(cellSize * 0.5f, cellSize * 0.16f)
            )
        }
    }
}
