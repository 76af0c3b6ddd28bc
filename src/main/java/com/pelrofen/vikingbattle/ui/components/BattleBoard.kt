/*
 * Draws a square sea-battle board on a Compose Canvas and turns touches on it into cell events.
 * BattleBoard owns the animation clocks and the gesture handlers, and maps screen points to cells
 * through cellAtOffset. It then paints every visible cell through drawCellEffects, which layers
 * the terrain, hazard, ship, attack and highlight painters in a fixed order. Sink and hit flashes
 * are driven by comparing each new set of sunk or hit cells with the set remembered from the
 * previous update, so only the newly added cells animate. While a finger is held,
 * TacticalMagnifier floats a readout of the cell under it above the board.
 */
package com.pelrofen.vikingbattle.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.CampaignHazard
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Terrain
import com.pelrofen.vikingbattle.ui.theme.*
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Stateless board view: every cell fact arrives as a set or map keyed by Cell, and every
 * interaction leaves only through the callbacks. Tap, magnifier, drag and pinch-zoom each get
 * their own pointerInput block, and each block is active only when its flag or callback is set.
 * The viewport comes from the caller and is only reported back through onViewportChange, so zoom
 * sticks only if the caller feeds the new value in again.
 */
@Composable
fun BattleBoard(
    boardSize: Int,
    terrain: Map<Cell, Terrain>,
    visibleShips: Set<Cell>,
    attacks: Map<Cell, AttackKind>,
    dragonHitCells: Set<Cell> = emptySet(),
    sunkCells: Set<Cell>,
    selectedShipCells: Set<Cell> = emptySet(),
    highlightedCells: Set<Cell>,
    hazards: Map<Cell, CampaignHazard> = emptyMap(),
    highlightColor: Color = ember,
    impactCells: Set<Cell> = emptySet(),
    interactive: Boolean,
    onCellTap: (Cell) -> Unit,
    dragEnabled: Boolean = false,
    onCellDragStart: (Cell) -> Unit = {},
    onCellDrag: (Cell) -> Unit = {},
    onCellDragEnd: (Cell) -> Unit = {},
    onCellDragCancel: () -> Unit = {},
    viewport: BoardViewport = BoardViewport.identity,
    onViewportChange: ((BoardViewport) -> Unit)? = null,
    magnifierEnabled: Boolean = false,
    reduceMotion: Boolean = false,
    modifier: Modifier = Modifier,
    contentDescription: String = "Игровое поле"
) {
    // One infinite transition drives three looping values: the pulse, the whirlpool angle and the
    // impact sweep.
    val effects = rememberInfiniteTransition(label = "board effects")
    val animatedPulse by effects.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(850), RepeatMode.Reverse),
        label = "cell pulse"
    )
    // With reduced motion the pulse is frozen at 0.75, inside the animated range of 0.35 to 1.
    // Glows therefore keep a mid brightness instead of vanishing.
    val pulse = if (reduceMotion) 0.75f else animatedPulse
    val animatedWhirlpool by effects.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2600)),
        label = "whirlpool"
    )
    // A frozen angle of 0 stops the whirlpool arcs from rotating. The 0 to 360 loop restarts
    // without a visible jump, because 360 degrees equals 0.
    val whirlpoolAngle = if (reduceMotion) 0f else animatedWhirlpool
    // Loops from 0 to 1 every 720 ms and restarts each time. While a cell stays in impactCells,
    // its impact frame shrinks and its sparks fly outward once per loop.
    val impactPulse by effects.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(720)),
        label = "attack impact"
    )

    // The baseline of already-sunk cells is re-created whenever contentDescription changes, seeded with
    // the current set. A board switch therefore finds nothing new and plays no sink animation.
    val previousSunkCells = remember(contentDescription) { mutableStateOf(sunkCells) }
    val sinkingCells = remember { mutableStateOf<Set<Cell>>(emptySet()) }
    // Starts at 1, which means "finished", so no cell looks as if it is sinking before the first
    // real change.
    val sinkAnimatable = remember { Animatable(1f) }
    // The effect restarts only when the sunk set changes by value. The difference from the
    // baseline picks the newly sunk cells: going from {A} to {A, B} animates only B.
    LaunchedEffect(sunkCells) {
        val newlySunk = sunkCells - previousSunkCells.value
        previousSunkCells.value = sunkCells
        // When nothing is new, for example after a set shrinks or a recomposition brings the same
        // contents, the effect exits without touching the animation.
        if (newlySunk.isEmpty()) return@LaunchedEffect

        sinkingCells.value = newlySunk
        // Rewinds to 0 and plays up to 1 over 900 ms. The suspend call returns only when the
        // animation ends, so the set is cleared only after a full run.
        sinkAnimatable.snapTo(0f)
        sinkAnimatable.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 900, easing = FastOutSlowInEasing)
        )
        sinkingCells.value = emptySet()
    }
    // Reading the Animatable value during composition makes the board recompose on every frame of
    // the sink animation.
    val sinkProgress = sinkAnimatable.value

    // Вспышка попадания — только для клеток, ставших HIT/DRAGON в последнем обновлении.
    // Отдельный набор от `sunkCells`: попадание без потопления тоже проигрывает вспышку.
    val hitCells = attacks.filterValues { it == AttackKind.HIT || it == AttackKind.DRAGON }.keys
    val previousHitCells = remember(contentDescription) { mutableStateOf(hitCells) }
    val flashingHitCells = remember { mutableStateOf<Set<Cell>>(emptySet()) }
    val hitAnimatable = remember { Animatable(1f) }
    // Works the same way as the sink effect, over 850 ms. Cells whose attack changes to HIT or
    // DRAGON flash once, whether or not they are sunk.
    LaunchedEffect(hitCells, contentDescription) {
        val newlyHit = hitCells - previousHitCells.value
        previousHitCells.value = hitCells
        if (newlyHit.isEmpty()) return@LaunchedEffect

        flashingHitCells.value = newlyHit
        hitAnimatable.snapTo(0f)
        hitAnimatable.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 850, easing = FastOutSlowInEasing)
        )
        flashingHitCells.value = emptySet()
    }
    // Cells outside flashingHitCells get 1f later on, and 1f makes drawCellEffects skip the flash.
    val hitImpactProgress = hitAnimatable.value
    // Holds the cell and touch point shown by the magnifier. Both reset to null when boardSize
    // changes, and the gesture clears them when the finger lifts.
    val tacticalMagnifierCell = remember(boardSize) { mutableStateOf<Cell?>(null) }
    val tacticalMagnifierPoint = remember(boardSize) { mutableStateOf<Offset?>(null) }

    // Viewport и обработчик тапа читаются через rememberUpdatedState — pointerInput не
    // перезапускается, а актуальное значение всегда доступно.
    val latestViewport = rememberUpdatedState(viewport)
    // The drag callbacks further down are captured directly, so those blocks see the lambdas from
    // the composition that last restarted them.
    val latestOnCellTap = rememberUpdatedState(onCellTap)

    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(5.dp))
            .background(deepOcean)
            .border(2.dp, gold.copy(alpha = 0.7f), RoundedCornerShape(5.dp))
            .semantics { this.contentDescription = contentDescription }
            .pointerInput(boardSize, interactive) {
                // An early return leaves the block idle. Because interactive is a key, toggling it
                // restarts the block, and the tap detector comes back.
                if (!interactive) return@pointerInput
                detectTapGestures { offset ->
                    cellAtOffset(offset, size, boardSize, latestViewport.value)?.let { latestOnCellTap.value(it) }
                }
            }
            .pointerInput(boardSize, magnifierEnabled) {
                if (!magnifierEnabled) return@pointerInput
                // Tracks only the first finger. The cell and the point follow that finger on every
                // event until it lifts or leaves the event, and then both are cleared, which hides
                // the magnifier.
                awaitEachGesture {
                    // requireUnconsumed = false lets this handler start on the same down that the
                    // tap, drag and zoom handlers also receive.
                    val first = awaitFirstDown(requireUnconsumed = false)
                    val firstCell = cellAtOffset(first.position, size, boardSize, latestViewport.value)
                    tacticalMagnifierCell.value = firstCell
                    tacticalMagnifierPoint.value = first.position
                    do {
                        val event = awaitPointerEvent()
                        event.changes.firstOrNull { it.id == first.id }?.let { change ->
                            tacticalMagnifierCell.value =
                                cellAtOffset(change.position, size, boardSize, latestViewport.value)
                            tacticalMagnifierPoint.value = change.position
                        }
                    } while (event.changes.any { it.id == first.id && it.pressed })
                    tacticalMagnifierCell.value = null
                    tacticalMagnifierPoint.value = null
                }
            }
            .pointerInput(boardSize, dragEnabled) {
                // Drag begins only after the finger leaves its first cell. A press and release
                // inside one cell never calls the drag callbacks, so the tap handler alone reacts
                // to it.
                if (!dragEnabled) return@pointerInput
                awaitEachGesture {
                    val first = awaitFirstDown(requireUnconsumed = false)
                    val firstCell = cellAtOffset(first.position, size, boardSize, latestViewport.value)
                    val pointer = first.id
                    var dragging = false
                    var lastCell = firstCell
                    try {
                        do {
                            val event = awaitPointerEvent()
                            // If the tracked pointer is missing from an event or is released, the
                            // loop ends and the path for a normal finish runs.
                            val change = event.changes.firstOrNull { it.id == pointer } ?: break
                            if (!change.pressed) break
                            val cell = cellAtOffset(change.position, size, boardSize, latestViewport.value)
                            if (!dragging) {
                                // A press that started off the board (firstCell null) can never
                                // turn into a drag.
                                if (firstCell != null && cell != firstCell) {
                                    dragging = true
                                    onCellDragStart(firstCell)
                                }
                            }
                            // onCellDrag fires once per cell entered, not once per move. Moves off
                            // the board (cell null) keep the last cell on the board as lastCell.
                            if (dragging && cell != null && cell != lastCell) {
                                lastCell = cell
                                onCellDrag(cell)
                            }
                            // Every move of the tracked pointer is consumed, whether or not a drag
                            // has started.
                            change.consume()
                        } while (true)
                        // Finishes with the last cell reached on the board. Resetting dragging
                        // keeps the finally block from also reporting a cancel.
                        if (dragging && lastCell != null) {
                            onCellDragEnd(lastCell)
                            dragging = false
                        }
                    } finally {
                        // Жест прерван до завершения перетаскивания.
                        if (dragging) onCellDragCancel()
                    }
                }
            }
            .pointerInput(boardSize, onViewportChange != null) {
                if (onViewportChange == null) return@pointerInput
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val current = latestViewport.value
                        // With useCurrent = false the centroid comes from the previous positions
                        // of the pressed pointers. It is Unspecified when none existed, as on the
                        // first event after a down, and continue then skips straight to the loop
                        // condition.
                        val centroid = event.calculateCentroid(useCurrent = false)
                        if (centroid == Offset.Unspecified) continue
                        // Clamped to at least one pixel so the normalising division below never
                        // divides by zero before layout.
                        val widthPx = size.width.toFloat().coerceAtLeast(1f)
                        val heightPx = size.height.toFloat().coerceAtLeast(1f)
                        // Pan and centroid are passed as fractions of the board: a 60 px drag on a
                        // 600 px board becomes 0.1. Zoom is passed raw to the viewport's zoomed
                        // method.
                        onViewportChange(
                            current.zoomed(
                                zoomChange = event.calculateZoom(),
                                panBy = Offset(
                                    event.calculatePan().x / widthPx,
                                    event.calculatePan().y / heightPx
                                ),
                                centroidInsideSquare = Offset(centroid.x / widthPx, centroid.y / heightPx),
                                boardSize = boardSize
                            )
                        )
                        // All changes are consumed so that a pinch or pan is not also reported as
                        // a tap or drag elsewhere.
                        event.changes.forEach { it.consume() }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
    // The Canvas fills the Box, which is square because of aspectRatio(1f). Drawing happens in
    // board pixels from the top-left corner.
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Сторона квадратного поля — меньшая из сторон Canvas.
        val side = minOf(size.width, size.height)
        // Cell side in pixels before zoom, for example 600 / 10 = 60.
        val cell = side / boardSize
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFF0A3440), Color(0xFF061A24))
            )
        )

        // Зум и пан viewport'а применяются одним преобразованием Canvas.
        val clampedViewport = viewport.clamped(boardSize)
        val contentWidth = side * clampedViewport.zoom
        // Centres the zoomed board, then shifts it by pan as a fraction of side. With side 600,
        // zoom 2 and pan.x 0.1: contentWidth = 1200, baseLeft = -300, originX = -300 + 60 = -240.
        val baseLeft = (side - contentWidth) / 2
        val originX = baseLeft + clampedViewport.pan.x * side
        val originY = baseLeft + clampedViewport.pan.y * side
        // Clips to the Canvas bounds so zoomed content cannot paint outside the board. It then
        // translates, and scaling about the new origin means every cell below is drawn in unzoomed
        // board coordinates.
        withTransform({
            clipRect(0f, 0f, size.width, size.height)
            translate(originX, originY)
        }) {
            withTransform({ scale(clampedViewport.zoom, clampedViewport.zoom, Offset.Zero) }) {
                // Only the rows and columns that the viewport reports as visible are painted. Grid
                // lines and the frame below still cover the whole board.
                clampedViewport.visibleRows(boardSize).forEach { row ->
                    clampedViewport.visibleColumns(boardSize).forEach { col ->
                        val current = Cell(row, col)
                        val x = col * cell
                        val y = row * cell
                        // Шахматная подложка под клетками.
                        if ((row + col) % 2 == 0) {
                            drawRect(
                                color = Color.White.copy(alpha = 0.018f),
                                topLeft = Offset(x, y),
                                size = Size(cell, cell)
                            )
                        }
                        // Hazards are painted before the cell effects, so terrain, ships and
                        // markers sit on top of them.
                        hazards[current]?.let { hazard ->
                            drawCampaignHazard(x, y, cell, hazard, pulse)
                        }
                        drawCellEffects(
                            current = current,
                            cell = cell,
                            terrain = terrain[current] ?: Terrain.WATER,
                            attack = attacks[current],
                            isDragonHit = current in dragonHitCells,
                            isShip = current in visibleShips,
                            isSunk = current in sunkCells,
                            isSelected = current in selectedShipCells,
                            isHighlighted = current in highlightedCells,
                            highlightColor = highlightColor,
                            isImpact = current in impactCells,
                            impactProgress = impactPulse,
                            pulse = pulse,
                            whirlpoolAngle = whirlpoolAngle,
                            sinkProgress = if (current in sinkingCells.value) sinkProgress else 1f,
                            hitImpactProgress = if (current in flashingHitCells.value) hitImpactProgress else 1f
                        )
                    }
                }
                val gridStroke = seaGlass.copy(alpha = 0.65f)
                // A board of n cells needs n + 1 lines per axis, for example 11 vertical and 11
                // horizontal lines from 0 to side for a 10-cell board.
                repeat(boardSize + 1) { index ->
                    val position = index * cell
                    drawLine(
                        color = gridStroke,
                        start = Offset(position, 0f),
                        end = Offset(position, side),
                        strokeWidth = 0.7f
                    )
                    drawLine(
                        color = gridStroke,
                        start = Offset(0f, position),
                        end = Offset(side, position),
                        strokeWidth = 0.7f
                    )
                }
                // Тёмная рамка по краю поля.
                drawRect(
                    color = Color.Black.copy(alpha = 0.12f),
                    topLeft = Offset.Zero,
                    size = Size(side, side),
                    style = Stroke(width = 3f)
                )
            }
        }
    }
    // The magnifier appears only while the gesture has set both a cell and a point. It is drawn
    // after the Canvas inside the Box, so it sits above the board.
    tacticalMagnifierCell.value?.let { magnifierCell ->
        tacticalMagnifierPoint.value?.let { touchPoint ->
            if (magnifierEnabled) {
                TacticalMagnifier(
                    boardSize = boardSize,
                    cell = magnifierCell,
                    terrain = terrain[magnifierCell] ?: Terrain.WATER,
                    attack = attacks[magnifierCell],
                    isShip = magnifierCell in visibleShips,
                    point = touchPoint
                )
            }
        }
    }
    }
}

/** Конвертирует экранный оффсет тапа в клетку с учётом текущего viewport'а: пиксель →
 *  нормализованное положение (0..1) → [BoardViewport.cellAt]. Null — промах мимо поля. */
private fun cellAtOffset(
    offset: Offset,
    size: IntSize,
    boardSize: Int,
    viewport: BoardViewport = BoardViewport.identity
): Cell? {
    // Any viewport other than identity goes through its own cellAt, using the touch point as a
    // fraction of the Box's width and height.
    if (viewport != BoardViewport.identity) {
        val boardPoint = Offset(
            x = offset.x / size.width.coerceAtLeast(1),
            y = offset.y / size.height.coerceAtLeast(1)
        )
        return viewport.cellAt(boardPoint, boardSize)
    }
    val side = minOf(size.width, size.height)
    val cell = side.toFloat() / boardSize
    // floor rounds negative offsets down, so a point left of or above the board gives column or
    // row -1, and takeIf then rejects it. Example: with a 600 px side and 10 cells, the point
    // (130, 250) gives column 2, row 4.
    val col = floor(offset.x / cell).toInt()
    val row = floor(offset.y / cell).toInt()
    val boardCell = Cell(row, col)
    // takeIf returns null whenever Cell.isInside reports the cell outside the board.
    return boardCell.takeIf { it.isInside(boardSize) }
}

/**
 * Readout box of 108 dp placed next to the finger. It shows the 1-based column:row of the cell and
 * a one-word status for it.
 */
@Composable
private fun TacticalMagnifier(
    boardSize: Int,
    cell: Cell,
    terrain: Terrain,
    attack: AttackKind?,
    isShip: Boolean,
    point: Offset
) {
    val density = LocalDensity.current
    val magnifierSize = with(density) { 108.dp.toPx() }
    // Centred horizontally on the finger. It sits above the finger when there is room for the box
    // plus 80 px, and otherwise 22 px below it. For example, at 297 px and a touch at y = 500, its
    // top is 500 - 297 - 22 = 181.
    val markerPoint = Offset(
        x = point.x - magnifierSize / 2f,
        y = if (point.y > magnifierSize + 80f) point.y - magnifierSize - 22f else point.y + 22f
    )
    Surface(
        modifier = Modifier
            .offset { IntOffset(markerPoint.x.roundToInt(), markerPoint.y.roundToInt()) }
            .size(108.dp),
        shape = RoundedCornerShape(6.dp),
        color = Color(0xEE071A22),
        border = BorderStroke(2.dp, gold)
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Shows the column first and adds 1 to both indices, so Cell(row = 0, col = 2) reads
            // "3:1".
            Text(
                "${cell.col + 1}:${cell.row + 1}",
                color = gold,
                style = MaterialTheme.typography.titleLarge
            )
            // The first matching case wins: a hit ship beats a plain ship, which beats a miss,
            // which beats non-water terrain. An empty water cell falls through to the default.
            val label = when {
                isShip && (attack == AttackKind.HIT || attack == AttackKind.DRAGON) -> "ПОПАДАНИЕ"
                isShip -> "КОРАБЛЬ"
                attack == AttackKind.MISS -> "ПРОМАХ"
                terrain != Terrain.WATER -> terrain.title
                else -> "ВОДА"
            }
            Text(
                label,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp),
                color = if (isShip) Color(0xFFFF8F80) else foam,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * Paints one cell in layers: terrain, ship, attack marker, hit flash, sinking ripples, highlight,
 * impact frame, and last the selection outline. Later layers cover earlier ones. It recomputes the
 * cell origin from current, so it matches the caller's loop only while both use the same cell
 * size.
 */
private fun DrawScope.drawCellEffects(
    current: Cell,
    cell: Float,
    terrain: Terrain,
    attack: AttackKind?,
    isDragonHit: Boolean,
    isShip: Boolean,
    isSunk: Boolean,
    isSelected: Boolean,
    isHighlighted: Boolean,
    highlightColor: Color,
    isImpact: Boolean,
    impactProgress: Float,
    pulse: Float,
    whirlpoolAngle: Float,
    sinkProgress: Float,
    hitImpactProgress: Float
) {
    val x = current.col * cell
    val y = current.row * cell
    when (terrain) {
        Terrain.WATER -> Unit
        Terrain.ISLAND -> drawIsland(x, y, cell)
        Terrain.ICEBERG -> drawIceberg(x, y, cell)
        Terrain.WHIRLPOOL -> drawWhirlpool(x, y, cell, whirlpoolAngle)
    }
    // A ship counts as hit for colouring when its attack is HIT or DRAGON, and the sunk state is
    // passed through for fading.
    if (isShip) drawPixelShip(x, y, cell, attack == AttackKind.HIT || attack == AttackKind.DRAGON, isSunk, sinkProgress)
    val center = Offset(x + cell / 2f, y + cell / 2f)
    when (attack) {
        AttackKind.MISS -> {
            drawLine(
                foam.copy(alpha = 0.8f),
                center - Offset(cell * 0.14f, 0f),
                center + Offset(cell * 0.14f, 0f),
                strokeWidth = 1.8f
            )
            drawCircle(foam.copy(alpha = 0.42f), cell * 0.18f, center, style = Stroke(1.2f))
        }
        // Markers on sunk cells fade with the sink animation: opacity is 0.7 at progress 0.5.
        // Settled sunk cells get progress 1 and stay at 0.4.
        AttackKind.HIT -> drawHit(x, y, cell, dragon = false, opacity = if (isSunk) 1f - 0.6f * sinkProgress else 1f)
        AttackKind.DRAGON -> drawHit(
            x = x,
            y = y,
            cell = cell,
            dragon = !isDragonHit,
            opacity = if (isSunk) 1f - 0.6f * sinkProgress else 1f
        )
        // SHIELD draws a filled disc with a brighter ring inside it. No ship or terrain state is
        // involved.
        AttackKind.SHIELD -> {
            drawCircle(Color(0xFF76D6D0).copy(alpha = 0.32f), cell * 0.3f, center)
            drawCircle(Color(0xFFBFF8F1).copy(alpha = 0.9f), cell * 0.22f, center, style = Stroke(2f))
        }
        null -> Unit
    }

    // The flash is drawn only while the hit animation runs, because finished or untouched cells
    // arrive with progress 1.
    if ((attack == AttackKind.HIT || attack == AttackKind.DRAGON) && hitImpactProgress < 1f) {
        drawHitImpact(
            x = x,
            y = y,
            cell = cell,
            progress = hitImpactProgress,
            dragonLike = attack == AttackKind.DRAGON && !isDragonHit
        )
    }

    // Ripples and bubbles are drawn only during an active sink animation of this cell.
    if (isSunk && sinkProgress < 1f) {
        drawSinkingEffect(x, y, cell, sinkProgress)
    }

    if (isHighlighted) {
        // The fill alpha follows the pulse, 0.15 + pulse × 0.2, which gives 0.22 to 0.35 over the
        // animated range. The 1 px inset keeps the fill inside the solid outline drawn next.
        drawRect(
            color = highlightColor.copy(alpha = 0.15f + pulse * 0.2f),
            topLeft = Offset(x + 1f, y + 1f),
            size = Size(cell - 2f, cell - 2f)
        )
        drawRect(
            color = highlightColor.copy(alpha = 0.9f),
            topLeft = Offset(x, y),
            size = Size(cell, cell),
            style = Stroke(width = 2f)
        )
    }

    if (isImpact) {
        // The frame grows from almost a dot to near the cell edge. With a 60 px cell, the inset
        // goes from 26.4 px at progress 0 to 6 px at progress 1.
        val inset = cell * (0.44f - impactProgress * 0.34f)
        val fade = (1f - impactProgress).coerceIn(0f, 1f)
        // The frame keeps a floor alpha of 0.10 even at the end of a loop, while the corner
        // brackets and sparks fade out fully.
        val impactColor = Color(0xFFFFCF6B).copy(alpha = 0.85f * fade + 0.10f)
        drawRect(
            color = impactColor,
            topLeft = Offset(x + inset, y + inset),
            size = Size(cell - inset * 2f, cell - inset * 2f),
            style = Stroke(width = 2.2f)
        )
        val crossInset = cell * 0.22f
        val crossColor = Color(0xFFFFE09A).copy(alpha = 0.95f * fade)
        // Two 0.22-cell strokes meet at each of the four corners and form L-shaped brackets.
        drawLine(crossColor, Offset(x, y), Offset(x + crossInset, y), strokeWidth = 2.4f)
        drawLine(crossColor, Offset(x, y), Offset(x, y + crossInset), strokeWidth = 2.4f)
        drawLine(crossColor, Offset(x + cell, y), Offset(x + cell - crossInset, y), strokeWidth = 2.4f)
        drawLine(crossColor, Offset(x + cell, y), Offset(x + cell, y + crossInset), strokeWidth = 2.4f)
        drawLine(crossColor, Offset(x, y + cell), Offset(x + crossInset, y + cell), strokeWidth = 2.4f)
        drawLine(crossColor, Offset(x, y + cell), Offset(x, y + cell - crossInset), strokeWidth = 2.4f)
        drawLine(crossColor, Offset(x + cell, y + cell), Offset(x + cell - crossInset, y + cell), strokeWidth = 2.4f)
        drawLine(crossColor, Offset(x + cell, y + cell), Offset(x + cell, y + cell - crossInset), strokeWidth = 2.4f)

        // The sparks move outward from 0.18 to 0.52 of the cell from the centre. One 4 px square
        // goes in each of the four axis directions.
        val sparkRadius = cell * (0.18f + impactProgress * 0.34f)
        repeat(4) { index ->
            val vector = when (index) {
                0 -> Offset(1f, 0f)
                1 -> Offset(-1f, 0f)
                2 -> Offset(0f, 1f)
                else -> Offset(0f, -1f)
            }
            val spark = center + vector * sparkRadius
            drawRect(
                color = Color(0xFFFFD67A).copy(alpha = fade),
                topLeft = Offset(spark.x - 2f, spark.y - 2f),
                size = Size(4f, 4f)
            )
        }
    }

    // The selection outline is drawn last, so it stays visible over highlights and impact frames.
    if (isSelected) {
        drawRect(
            color = gold.copy(alpha = 0.9f),
            topLeft = Offset(x + 1f, y + 1f),
            size = Size(cell - 2f, cell - 2f),
            style = Stroke(width = 2f)
        )
    }
}

/**
 * Island made of stacked rectangles, each sized as a fraction of the cell so it scales with zoom
 * and board size.
 */
private fun DrawScope.drawIsland(x: Float, y: Float, cell: Float) {
    drawRect(Color(0xFF244F3C), Offset(x + cell * 0.08f, y + cell * 0.08f), Size(cell * 0.84f, cell * 0.84f))
    drawRect(Color(0xFF3D7A4F), Offset(x + cell * 0.2f, y + cell * 0.18f), Size(cell * 0.6f, cell * 0.56f))
    drawRect(Color(0xFFD9C486), Offset(x + cell * 0.3f, y + cell * 0.68f), Size(cell * 0.4f, cell * 0.16f))
    drawRect(Color(0xFF7CA55A), Offset(x + cell * 0.32f, y + cell * 0.26f), Size(cell * 0.12f, cell * 0.12f))
    drawRect(Color(0xFF6C4A2D), Offset(x + cell * 0.56f, y + cell * 0.28f), Size(cell * 0.1f, cell * 0.3f))
    drawRect(Color(0xFF254A32), Offset(x + cell * 0.5f, y + cell * 0.22f), Size(cell * 0.24f, cell * 0.12f))
}

/**
 * Hazard overlays use low alpha so the cell content stays readable. The INK and FOG overlays and
 * the SHARK and FIRE glows breathe with the shared pulse.
 */
private fun DrawScope.drawCampaignHazard(
    x: Float,
    y: Float,
    cell: Float,
    hazard: CampaignHazard,
    pulse: Float
) {
    when (hazard) {
        CampaignHazard.INK -> {
            drawRect(
                color = Color(0xFF160D27).copy(alpha = 0.7f),
                topLeft = Offset(x, y),
                size = Size(cell, cell)
            )
            // Three blobs step right and up: radii are 0.09, 0.115 and 0.14 of the cell, and
            // centres run from (0.18, 0.62) to (0.58, 0.38).
            repeat(3) { wave ->
                drawCircle(
                    color = Color(0xFF75539E).copy(alpha = 0.22f + pulse * 0.08f),
                    radius = cell * (0.09f + wave * 0.025f),
                    center = Offset(x + cell * (0.18f + wave * 0.2f), y + cell * (0.62f - wave * 0.12f))
                )
            }
        }
        CampaignHazard.FOG -> {
            drawRect(
                color = Color(0xFFB7D4D3).copy(alpha = 0.2f + pulse * 0.05f),
                topLeft = Offset(x, y),
                size = Size(cell, cell)
            )
            drawCircle(
                color = Color.White.copy(alpha = 0.12f + pulse * 0.06f),
                radius = cell * 0.34f,
                center = Offset(x + cell * 0.38f, y + cell * 0.44f)
            )
            drawCircle(
                color = Color(0xFF9BC2C6).copy(alpha = 0.15f),
                radius = cell * 0.27f,
                center = Offset(x + cell * 0.7f, y + cell * 0.6f)
            )
        }
        CampaignHazard.SHARK -> {
            drawRect(
                color = tide.copy(alpha = 0.12f),
                topLeft = Offset(x, y),
                size = Size(cell, cell)
            )
            // A 140° arc starting at 200° passes through 270°, which is the top of the ellipse in
            // Compose's clockwise angles. It draws a wake curve under the fin triangle.
            drawArc(
                color = foam.copy(alpha = 0.5f + pulse * 0.2f),
                startAngle = 200f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(x + cell * 0.12f, y + cell * 0.54f),
                size = Size(cell * 0.76f, cell * 0.3f),
                style = Stroke(width = cell * 0.06f, cap = StrokeCap.Round)
            )
            val fin = Path().apply {
                moveTo(x + cell * 0.22f, y + cell * 0.62f)
                lineTo(x + cell * 0.48f, y + cell * 0.25f)
                lineTo(x + cell * 0.63f, y + cell * 0.62f)
                close()
            }
            drawPath(fin, Color(0xFF2B5660))
        }
        CampaignHazard.FIRE -> {
            val center = Offset(x + cell / 2f, y + cell / 2f)
            drawRect(
                color = ember.copy(alpha = 0.12f + pulse * 0.1f),
                topLeft = Offset(x, y),
                size = Size(cell, cell)
            )
            // Two quadratic curves meet at the top and bottom points on the centre line. The first
            // bulges right and the second bulges left, which gives a lens-shaped flame.
            val flame = Path().apply {
                moveTo(center.x, y + cell * 0.18f)
                quadraticTo(x + cell * 0.82f, y + cell * 0.5f, center.x, y + cell * 0.85f)
                quadraticTo(x + cell * 0.18f, y + cell * 0.5f, center.x, y + cell * 0.18f)
                close()
            }
            drawPath(flame, ember.copy(alpha = 0.52f + pulse * 0.25f))
            drawCircle(
                color = gold.copy(alpha = 0.55f + pulse * 0.25f),
                radius = cell * 0.12f,
                center = center
            )
        }
    }
}

private fun DrawScope.drawIceberg(x: Float, y: Float, cell: Float) {
    // A polygon with two peaks, at 0.36 and 0.76 across the cell, joined by a dip between them.
    val path = Path().apply {
        moveTo(x + cell * 0.12f, y + cell * 0.8f)
        lineTo(x + cell * 0.36f, y + cell * 0.2f)
        lineTo(x + cell * 0.56f, y + cell * 0.42f)
        lineTo(x + cell * 0.76f, y + cell * 0.14f)
        lineTo(x + cell * 0.9f, y + cell * 0.8f)
        close()
    }
    drawPath(path, Color(0xFFB8E5ED))
    drawRect(Color(0xFF79B9C7), Offset(x + cell * 0.18f, y + cell * 0.66f), Size(cell * 0.64f, cell * 0.16f))
    drawRect(Color.White.copy(alpha = 0.62f), Offset(x + cell * 0.4f, y + cell * 0.3f), Size(cell * 0.1f, cell * 0.3f))
}

private fun DrawScope.drawWhirlpool(x: Float, y: Float, cell: Float, angle: Float) {
    val center = Offset(x + cell / 2f, y + cell / 2f)
    drawCircle(Color(0xFF0B2839), cell * 0.43f, center)
    // Three concentric arcs with radii of 0.17, 0.27 and 0.37 of the cell. Each sweeps 230°, their
    // starts are staggered by 100°, and the outer arcs are more opaque. All three rotate together
    // with angle.
    repeat(3) { index ->
        drawArc(
            color = tide.copy(alpha = 0.5f + index * 0.13f),
            startAngle = angle + index * 100f,
            sweepAngle = 230f,
            useCenter = false,
            topLeft = Offset(center.x - cell * (0.17f + index * 0.1f), center.y - cell * (0.17f + index * 0.1f)),
            size = Size(cell * (0.34f + index * 0.2f), cell * (0.34f + index * 0.2f)),
            style = Stroke(width = cell * 0.065f, cap = StrokeCap.Round)
        )
    }
}

/**
 * Blocky ship drawn from layered rectangles. When sunk, every colour is multiplied by a fade
 * factor that runs from 1 down to 0.4, and a red cross fades in as sinking progresses.
 */
private fun DrawScope.drawPixelShip(x: Float, y: Float, cell: Float, hit: Boolean, sunk: Boolean, sinkProgress: Float) {
    val alpha = if (sunk) 1f - sinkProgress.coerceIn(0f, 1f) * 0.6f else 1f
    // Multiplies the existing alpha rather than replacing it, so colours that already have
    // transparency keep their ratio.
    fun faded(color: Color) = color.copy(alpha = color.alpha * alpha)

    // The first matching case wins: sunk beats hit, and hit beats intact.
    val hull = when {
        sunk -> faded(Color(0xFF4A3A32))
        hit -> faded(Color(0xFF9A4B35))
        else -> faded(Color(0xFF8B5A2B))
    }
    val darkHull = faded(Color(0xFF352315))
    val deck = faded(Color(0xFFD3A75B))
    val cabin = faded(Color(0xFF5C351C))
    val mast = faded(Color(0xFFE8D9AC))
    val flag = faded(Color(0xFFB44132))

    drawRect(darkHull, Offset(x + cell * 0.06f, y + cell * 0.08f), Size(cell * 0.88f, cell * 0.84f))
    drawRect(hull, Offset(x + cell * 0.12f, y + cell * 0.16f), Size(cell * 0.76f, cell * 0.68f))
    drawRect(deck, Offset(x + cell * 0.18f, y + cell * 0.24f), Size(cell * 0.64f, cell * 0.08f))
    drawRect(cabin, Offset(x + cell * 0.44f, y + cell * 0.2f), Size(cell * 0.12f, cell * 0.6f))
    drawRect(mast, Offset(x + cell * 0.54f, y + cell * 0.28f), Size(cell * 0.22f, cell * 0.3f))
    drawRect(flag, Offset(x + cell * 0.54f, y + cell * 0.3f), Size(cell * 0.08f, cell * 0.26f))
    if (hit) drawCircle(faded(ember.copy(alpha = 0.75f)), cell * 0.18f, Offset(x + cell * 0.5f, y + cell * 0.5f))
    if (sunk) {
        // The cross alpha rises with progress to 0.68, so a settled sunk ship (progress 1) shows
        // the full cross.
        val redX = blood.copy(alpha = sinkProgress.coerceIn(0f, 1f) * 0.68f)
        drawLine(redX, Offset(x + cell * 0.2f, y + cell * 0.2f), Offset(x + cell * 0.8f, y + cell * 0.8f), strokeWidth = 2.2f)
        drawLine(redX, Offset(x + cell * 0.8f, y + cell * 0.2f), Offset(x + cell * 0.2f, y + cell * 0.8f), strokeWidth = 2.2f)
    }
}

/**
 * Called only while progress is below 1. The tint, rings and bubbles all fade to nothing as the
 * progress nears 1.
 */
private fun DrawScope.drawSinkingEffect(x: Float, y: Float, cell: Float, progress: Float) {
    val fade = (1f - progress).coerceIn(0f, 1f)
    val center = Offset(x + cell / 2f, y + cell / 2f)
    val warmCell = Color(0xFF76D6D0).copy(alpha = fade * 0.25f)
    drawRect(
        color = warmCell,
        topLeft = Offset(x, y),
        size = Size(cell, cell)
    )

    repeat(2) { index ->
        val waveProgress = (progress + index * 0.22f).coerceAtMost(1f)
        val radius = cell * (0.17f + waveProgress * 0.34f)
        drawCircle(
            color = foam.copy(alpha = (1f - waveProgress) * 0.58f),
            radius = radius,
            center = center,
            style = Stroke(width = cell * 0.035f)
        )
    }

    repeat(3) { index ->
        val dx = (index - 1) * cell * 0.12f
        // Bubbles rise from 0.78 to 0.28 of the cell height. Their horizontal offsets of -0.12, 0
        // and 0.12 of the cell, scaled by 0.3, tilt the row of bubbles.
        val dy = (0.78f - 0.5f * progress) * cell
        drawCircle(
            color = foam.copy(alpha = fade * 0.62f),
            radius = cell * (0.025f + index * 0.008f),
            center = Offset(center.x + dx, y + dy + dx * 0.3f)
        )
    }
}

/**
 * Static hit marker: a diamond for the dragon variant, otherwise a filled disc with a bright core.
 * Every colour is scaled by the caller's opacity.
 */
private fun DrawScope.drawHit(x: Float, y: Float, cell: Float, dragon: Boolean, opacity: Float) {
    fun fade(color: Color) = color.copy(alpha = color.alpha * opacity)
    val center = Offset(x + cell / 2f, y + cell / 2f)
    if (dragon) {
        val path = Path().apply {
            moveTo(center.x, center.y - cell * 0.27f)
            lineTo(center.x + cell * 0.22f, center.y)
            lineTo(center.x, center.y + cell * 0.27f)
            lineTo(center.x - cell * 0.22f, center.y)
            close()
        }
        drawPath(path, fade(ember.copy(alpha = 0.92f)))
        drawCircle(fade(gold.copy(alpha = 0.55f)), cell * 0.08f, center)
    } else {
        drawCircle(fade(ember.copy(alpha = 0.86f)), cell * 0.22f, center)
        drawCircle(fade(Color(0xFFFFD27A)), cell * 0.08f, center)
    }
}

private fun DrawScope.drawHitImpact(x: Float, y: Float, cell: Float, progress: Float, dragonLike: Boolean) {
    val fade = (1f - progress).coerceIn(0f, 1f)
    val center = Offset(x + cell / 2f, y + cell / 2f)
    // The fire burst exists only for the first 32% of the flash and fades linearly from alpha
    // 0.42: at progress 0.16 its alpha is 0.21.
    val fireAlpha = if (progress < 0.32f) (1f - progress / 0.32f) * 0.42f else 0f
    drawCircle(
        color = (if (dragonLike) gold else ember).copy(alpha = fireAlpha),
        radius = cell * (0.25f + progress * 0.28f),
        center = center
    )

    // Two rings of different widths expand at different speeds and fade together through the
    // shared fade value.
    val ringColor = gold.copy(alpha = fade * 0.82f)
    drawCircle(
        color = ringColor,
        radius = cell * (0.18f + progress * 0.42f),
        center = center,
        style = Stroke(width = cell * 0.055f)
    )
    drawCircle(
        color = ember.copy(alpha = fade * 0.58f),
        radius = cell * (0.1f + progress * 0.3f),
        center = center,
        style = Stroke(width = cell * 0.03f)
    )

    repeat(4) { index ->
        val vector = when (index) {
            0 -> Offset(1f, 0f)
            1 -> Offset(-1f, 0f)
            2 -> Offset(0f, 1f)
            else -> Offset(0f, -1f)
        }
        // Four rays start 0.16 of the cell from the centre, and their outer ends stretch from 0.3
        // to 0.52 of the cell as progress goes from 0 to 1.
        drawLine(
            color = Color(0xFFFFD27A).copy(alpha = fade),
            start = center + vector * (cell * 0.16f),
            end = center + vector * (cell * (0.3f + progress * 0.22f)),
            strokeWidth = cell * 0.055f,
            cap = StrokeCap.Round
        )
    }
}
