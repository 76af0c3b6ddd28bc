/*
 * Runs the fleet placement screen, where ships are dragged from cards or across the board and the
 * view model checks and places them. The drag state (selected ship, hover cell, pointer, grab
 * offset, tap-carried ship, board bounds) lives in remembered MutableState holders that the
 * composable passes into the top-level helpers. Card drags turn pointer offsets into cells with
 * cellAt and the board bounds. Board drags work in whole cells and keep a grab offset so the ship
 * follows the finger. Each gesture runs start, then update, then finish; finish places the ship
 * and then resets the preview through clearDragPreview.
 */
package com.pelrofen.vikingbattle.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrofen.vikingbattle.data.BattleDraftRepository
import com.pelrofen.vikingbattle.domain.model.Campaigns
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.domain.model.Campaign
import com.pelrofen.vikingbattle.ui.components.BattleBoard
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.theme.foam
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.boundsInRoot
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.alpha
import com.pelrofen.vikingbattle.ui.theme.tide
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import com.pelrofen.vikingbattle.ui.theme.seaGlass
import kotlin.math.roundToInt

@Composable
fun FleetPlacementScreen(
    config: GameConfig,
    battleDraftRepository: BattleDraftRepository,
    onBack: () -> Unit,
    onStartBattle: () -> Unit,
) {
    // Every config field goes into the key, so a change to any of them gets a separate view model
    // and never one built for another setup.
    val viewModelKey =
        "placement-${config.boardSize}-${config.opponentCount}-${config.difficulty}-${config.campaignId}"
    val viewModel: FleetPlacementViewModel = viewModel(
        key = viewModelKey,
        factory = FleetPlacementViewModel.factory(config, battleDraftRepository)
    )
    val state = viewModel.state.collectAsStateWithLifecycle()
    val campaign = config.campaignId?.let(Campaigns::byId)
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Id of the ship shown as a drag preview; null means no drag is active.
    val selected = remember { mutableStateOf<Int?>(null) }
    val hover = remember { mutableStateOf<Cell?>(null) }
    val pointer = remember { mutableStateOf<Offset?>(null) }
    // Offset from the ship's anchor to the cell that was grabbed; Cell(0, 0) means the ship is
    // held by its anchor.
    val grab = remember { mutableStateOf<Cell?>(Cell(0, 0)) }
    // Ship picked up for tap-to-place, tracked apart from the drag selection so it outlives
    // clearDragPreview.
    val carried = remember { mutableStateOf<Int?>(null) }
    val bounds = remember { mutableStateOf<Rect?>(null) }
    // Gives the drag helpers a State that always holds the bounds from the latest composition.
    val latestBounds = rememberUpdatedState(readBounds(bounds))
    val selectedShip = uiState(state).ships.firstOrNull { it.id == readSelectedShipId(selected) }
    val hoverCell = readHoverCell(hover)
    // The preview shifts the ship's normalized cells by the hover cell: cells (0,0),(0,1),(0,2)
    // hovering at (3,4) give (3,4),(3,5),(3,6).
    val previewCells =
        if (selectedShip == null || hoverCell == null) {
            emptySet()
        } else {
            selectedShip.normalizedCells
                .map { Cell(hoverCell.row + it.row, hoverCell.col + it.col) }
                .toSet()
        }
    // validatePlacement returning null is read as a legal drop; with no selection or no hover cell
    // the result is false.
    val canDrop =
        readSelectedShipId(selected)?.let { shipId ->
            hoverCell?.let { viewModel.validatePlacement(shipId, it) == null }
        } ?: false
    OceanBackdrop(Modifier.fillMaxSize()) {
        FleetPlacementContent(
            isLandscape,
            selectedShip,
            canDrop,
            config,
            previewCells,
            viewModel,
            state,
            bounds,
            carried,
            selected,
            hover,
            pointer,
            grab,
            campaign,
            onBack,
            latestBounds,
            onStartBattle
        )
    }
}

/**
 * The read helpers only return .value, so a read during composition makes the caller recompose
 * when that state changes.
 */
private fun readSelectedShipId(state: MutableState<Int?>): Int? {
    return state.value
}

private fun readHoverCell(state: MutableState<Cell?>): Cell? {
    return state.value
}

private fun readOffset(state: MutableState<Offset?>): Offset? {
    return state.value
}

private fun readGrabOffset(state: MutableState<Cell?>): Cell {
    return state.value ?: Cell(0, 0)
}

private fun readCarriedShipId(state: MutableState<Int?>): Int? {
    return state.value
}

private fun readBounds(state: State<Rect?>): Rect? {
    return state.value
}

private fun uiState(state: State<PlacementUiState>): PlacementUiState {
    return state.value
}

/** The write helpers mirror the read helpers: each only sets .value. */
private fun writeSelectedShipId(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun writeHoverCell(state: MutableState<Cell?>, value: Cell?) {
    state.value = value
}

private fun writeOffset(state: MutableState<Offset?>, value: Offset?) {
    state.value = value
}

private fun writeGrabOffset(state: MutableState<Cell?>, value: Cell?) {
    state.value = value
}

private fun writeCarriedShipId(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

/**
 * Resets the four preview holders to idle and leaves carried alone, so a tap-carried ship stays
 * picked up.
 */
internal fun clearDragPreview(
    draggedShipId: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragPoint: MutableState<Offset?>,
    boardDragGrabOffset: MutableState<Cell?>,
) {
    writeSelectedShipId(draggedShipId, null)
    writeHoverCell(dragCell, null)
    writeOffset(dragPoint, null)
    writeGrabOffset(boardDragGrabOffset, Cell(0, 0))
}

/**
 * Marks the ship as both carried and selected and drops any old hover, pointer or grab, so the
 * preview starts from nothing.
 */
private fun pickUpShip(
    viewModel: FleetPlacementViewModel,
    carried: MutableState<Int?>,
    selected: MutableState<Int?>,
    hover: MutableState<Cell?>,
    pointer: MutableState<Offset?>,
    grab: MutableState<Cell?>,
    shipId: Int,
) {
    viewModel.selectShip(shipId)
    writeCarriedShipId(carried, shipId)
    writeSelectedShipId(selected, shipId)
    writeHoverCell(hover, null)
    writeOffset(pointer, null)
    writeGrabOffset(grab, Cell(0, 0))
}

internal fun startCardDrag(
    config: GameConfig,
    draggedShipId: MutableState<Int?>,
    dragPoint: MutableState<Offset?>,
    boardDragGrabOffset: MutableState<Cell?>,
    currentBoardBounds: State<Rect?>,
    dragCell: MutableState<Cell?>,
    shipId: Int,
    offset: Offset,
) {
    writeSelectedShipId(draggedShipId, shipId)
    writeOffset(dragPoint, offset)
    // A card drag always holds the ship by its anchor, so the hover cell is the cell under the
    // pointer; cellAt may give null off the board, which leaves no preview.
    writeGrabOffset(boardDragGrabOffset, Cell(0, 0))
    writeHoverCell(
        dragCell, cellAt(offset, readBounds(currentBoardBounds), config.boardSize)
    )
}

internal fun updateCardDrag(
    config: GameConfig,
    draggedShipId: MutableState<Int?>,
    dragPoint: MutableState<Offset?>,
    currentBoardBounds: State<Rect?>,
    dragCell: MutableState<Cell?>,
    offset: Offset,
) {
    // Moves after a finish or clear are ignored until a new drag starts.
    if (readSelectedShipId(draggedShipId) == null) return
    writeOffset(dragPoint, offset)
    writeHoverCell(
        dragCell, cellAt(offset, readBounds(currentBoardBounds), config.boardSize)
    )
}

internal fun finishCardDrag(
    config: GameConfig,
    viewModel: FleetPlacementViewModel,
    draggedShipId: MutableState<Int?>,
    currentBoardBounds: State<Rect?>,
    dragCell: MutableState<Cell?>,
    dragPoint: MutableState<Offset?>,
    boardDragGrabOffset: MutableState<Cell?>,
    offset: Offset,
) {
    val shipId = readSelectedShipId(draggedShipId)
    val cell = cellAt(offset, readBounds(currentBoardBounds), config.boardSize)
    // The ship is placed only when released over a board cell, but the preview is cleared either
    // way, so a drop outside the board cancels the drag.
    if (shipId != null && cell != null) viewModel.placeShip(shipId, cell)
    clearDragPreview(draggedShipId, dragCell, dragPoint, boardDragGrabOffset)
}

// Picks the placed ship under the touched cell, else the carried ship, else the
// selected ship if it covers the cell; grabbing a ship on one of its cells keeps
// the offset between that cell and the ship's anchor.
internal fun startBoardDrag(
    state: State<PlacementUiState>,
    carriedShipId: MutableState<Int?>,
    draggedShipId: MutableState<Int?>,
    boardDragGrabOffset: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
    dragPoint: MutableState<Offset?>,
    cell: Cell,
) {
    val shipAtCell = uiState(state).ships.firstOrNull { it.isPlaced && cell in it.cells }
    val carriedShip = uiState(state).ships.firstOrNull { it.id == readCarriedShipId(carriedShipId) }
    val ship =
        shipAtCell ?: carriedShip
        ?: uiState(state).selectedShip?.takeIf { it.isPlaced && cell in it.cells }
    val anchor = ship?.anchor
    // With no ship found nothing changes. A ship that does not cover the touched cell (for example
    // a carried ship not yet on the board) is selected with zero grab, and the touched cell acts
    // as its anchor.
    if (ship == null || anchor == null || cell !in ship.cells) {
        ship?.let {
            writeSelectedShipId(draggedShipId, it.id)
            writeGrabOffset(boardDragGrabOffset, Cell(0, 0))
            writeHoverCell(dragCell, cell)
            writeOffset(dragPoint, null)
        }
        return
    }
    writeSelectedShipId(draggedShipId, ship.id)
    // Anchor (2,3) touched at (2,5) gives grab (0,2), and the preview stays on the anchor.
    writeGrabOffset(boardDragGrabOffset, Cell(cell.row - anchor.row, cell.col - anchor.col))
    writeHoverCell(dragCell, anchor)
    writeOffset(dragPoint, null)
}

internal fun updateBoardDrag(
    draggedShipId: MutableState<Int?>,
    boardDragGrabOffset: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
    cell: Cell,
) {
    // The anchor follows the finger minus the grab: grab (0,2) with the finger at (4,6) puts the
    // hover at (4,4).
    if (readSelectedShipId(draggedShipId) != null) {
        writeHoverCell(
            dragCell,
            Cell(
                cell.row - readGrabOffset(boardDragGrabOffset).row,
                cell.col - readGrabOffset(boardDragGrabOffset).col
            )
        )
    }
}

internal fun finishBoardDrag(
    viewModel: FleetPlacementViewModel,
    draggedShipId: MutableState<Int?>,
    boardDragGrabOffset: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
    dragPoint: MutableState<Offset?>,
    cell: Cell,
) {
    val shipId = readSelectedShipId(draggedShipId)
    if (shipId != null) {
        // Uses the same anchor arithmetic as updateBoardDrag, so the drop lands where the preview
        // was drawn.
        viewModel.placeShip(
            shipId,
            Cell(
                cell.row - readGrabOffset(boardDragGrabOffset).row,
                cell.col - readGrabOffset(boardDragGrabOffset).col
            )
        )
    }
    clearDragPreview(draggedShipId, dragCell, dragPoint, boardDragGrabOffset)
}

// Returns true when a carried ship consumed the tap.
private fun tapBoardWhileCarrying(
    viewModel: FleetPlacementViewModel,
    carried: MutableState<Int?>,
    selected: MutableState<Int?>,
    hover: MutableState<Cell?>,
    pointer: MutableState<Offset?>,
    grab: MutableState<Cell?>,
    cell: Cell,
): Boolean {
    // With nothing carried it returns false, so the caller can treat the tap some other way.
    val shipId = readCarriedShipId(carried) ?: return false
    // Validity is checked before placeShip because placing may change the state that validation
    // reads.
    val canDrop = viewModel.validatePlacement(shipId, cell) == null
    viewModel.placeShip(shipId, cell)
    // A legal drop ends the carry. An illegal one keeps the ship carried and shows its preview at
    // the tapped cell.
    if (canDrop) {
        writeCarriedShipId(carried, null)
        clearDragPreview(selected, hover, pointer, grab)
    } else {
        writeSelectedShipId(selected, shipId)
        writeHoverCell(hover, cell)
        writeOffset(pointer, null)
    }
    return true
}

/*
 * Lays out the fleet deployment screen in one of two arrangements chosen by isWide and routes every
 * board and reserve gesture to top-level helper functions. The caller owns all drag state as
 * MutableState holders: the carried and pending ship ids, the board-drag grab offset, the drag
 * cell, the finger offset and the board coordinates. This composable hands the same holders to both
 * the board and the reserve, so either gesture source reads and writes one shared set. Model
 * actions such as move, rotate, auto-place, reset and remove are passed as small action objects
 * bound to the model, and the ship ghost is emitted last, after whichever layout was chosen.
 */
/**
 * Содержимое экрана расстановки флота. В широкой раскладке поле левее, резерв правее;
 * в компактной всё идёт одной прокручиваемой колонкой. Поверх рисуется корабль,
 * который сейчас тащит палец.
 */
@Composable
private fun FleetPlacementContent(
    isWide: Boolean,
    draggedShip: DeploymentShip?,
    isValidDrop: Boolean,
    config: GameConfig,
    hoverCells: Set<Cell>,
    model: FleetPlacementViewModel,
    uiState: State<PlacementUiState>,
    boardCoordinates: MutableState<Rect?>,
    carriedShipId: MutableState<Int?>,
    pendingShipId: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
    boardDragGrabOffset: MutableState<Cell?>,
    campaign: Campaign?,
    onBack: () -> Unit,
    boardBounds: State<Rect?>,
    onConfirm: () -> Unit,
) {
    // isWide is decided by the caller, and both branches show the same controls in the same order
    // apart from where the board sits. A change to one branch usually needs the same change in the
    // other.
    if (isWide) {
        // Широкое (планшет / шторка) расположение: поле левее, резерв правее.
        Row(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The board takes 54 percent of the row space left after the 12 dp gap and the reserve
            // column takes 46 percent. For example, with 1012 dp available, 1000 dp is split into
            // 540 dp and 460 dp.
            BoxWithConstraints(
                modifier = Modifier.weight(0.54f).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                // The wide layout hands the board to PlacementBoard with the same state holders
                // that the compact branch wires into BattleBoard directly, instead of building
                // BattleBoard here.
                PlacementBoard(
                    uiState,
                    model,
                    boardCoordinates,
                    carriedShipId,
                    pendingShipId,
                    dragCell,
                    dragOffset,
                    boardDragGrabOffset,
                    config,
                    isValidDrop,
                    hoverCells,
                )
            }
            // Only the reserve column scrolls in this layout, while the board pane keeps the full
            // height of the row.
            Column(
                modifier = Modifier.weight(0.46f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // With no campaign, the subtitle falls back to free-battle text with the board
                // size. For example, boardSize 10 gives "Свободная битва • 10×10".
                ScreenHeader(
                    "Резерв флота",
                    campaign?.title ?: "Свободная битва • ${config.boardSize}×${config.boardSize}",
                    onBack,
                )
                PlacementStatus(uiState.value)
                // The banner gets the raw carried index and the full ship list, and its callback
                // passes all five drag holders to cancelCarriedShip.
                CarriedShipBanner(carriedShipId.value, uiState.value.ships) {
                    cancelCarriedShip(carriedShipId, pendingShipId, dragCell, dragOffset, boardDragGrabOffset)
                }
                // The move and rotate menu exists only while the UI state has a selected ship.
                // Both actions call model methods without arguments, so they act on the model's
                // own selection rather than on the ship passed in.
                uiState.value.selectedShip?.let { ship ->
                    SelectedShipMenu(
                        ship = ship,
                        moveMode = uiState.value.moveMode,
                        onMove = BeginMoveSelectedAction(model),
                        onRotate = RotateSelectedAction(model),
                    )
                }
                Text(
                    "Коснитесь корабля в резерве — он поднимется в руку. " +
                        "Ведите пальцем по карте и отпустите на свободной клетке. " +
                        "Корабль на поле можно сразу перетащить.",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = foam.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Reserve gestures go through separate helpers. A tap arms a ship through the
                // model, while drag start, move and drop receive a screen position together with
                // config and boardBounds. A cleared gesture resets the preview through
                // clearDragPreview, as the board's own drag cancel does.
                FleetReserve(
                    state = uiState.value,
                    draggedShipId = pendingShipId.value,
                    onSelect = { shipId ->
                        toggleCarriedShip(model, carriedShipId, pendingShipId, dragCell, dragOffset, boardDragGrabOffset, shipId)
                    },
                    onShipDragStart =
                        StartCardDragHandler(config, pendingShipId, dragOffset, boardDragGrabOffset, boardBounds, dragCell),
                    onShipDrag = UpdateCardDragHandler(config, pendingShipId, dragOffset, boardBounds, dragCell),
                    onShipDragEnd =
                        FinishCardDragReference(config, model, pendingShipId, boardBounds, dragCell, dragOffset, boardDragGrabOffset),
                    onShipDragCancel = ClearCardDragPreviewHandler(pendingShipId, dragCell, dragOffset, boardDragGrabOffset),
                )
                // The first slot is "УБРАТЬ": it sends the selected ship back to the reserve, while
                // rotating stays in the selected-ship menu.
                PlacementControls(
                    uiState.value,
                    RemoveSelectedAction(model),
                    AutoPlaceAction(model),
                    ResetPlacementControlAction(model),
                )
                // allPlaced drives both the label and the enabled flag, so this button stays
                // disabled until every ship is on the board. The click goes through confirmPlacement
                // with onConfirm rather than calling onConfirm directly.
                PrimaryAction(
                    if (uiState.value.allPlaced) "НАЧАТЬ БОЙ" else "РАЗМЕСТИТЕ ВСЕ КОРАБЛИ",
                    Modifier.fillMaxWidth(),
                    uiState.value.allPlaced,
                    { confirmPlacement(model, onConfirm) },
                )
                // Trailing gap so the last button does not sit flush against the end of the
                // scroll.
                Spacer(Modifier.height(4.dp))
            }
        }
    } else {
        // Компактное (телефон) расположение: всё в одну прокручиваемую колонку.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ScreenHeader(
                "Резерв флота",
                campaign?.title ?: "Свободная битва • ${config.boardSize}×${config.boardSize}",
                onBack,
            )
            PlacementStatus(uiState.value)
            CarriedShipBanner(carriedShipId.value, uiState.value.ships) {
                cancelCarriedShip(carriedShipId, pendingShipId, dragCell, dragOffset, boardDragGrabOffset)
            }
            uiState.value.selectedShip?.let { ship ->
                SelectedShipMenu(
                    ship = ship,
                    moveMode = uiState.value.moveMode,
                    onMove = BeginMoveSelectedAction(model),
                    onRotate = RotateSelectedAction(model),
                )
            }
            // Occupied cells are the union of the cells of ships with isPlaced set, so ships still
            // in reserve never appear on the board. The selected ship's cells are passed as the
            // drag highlight, and hoverCells shows the candidate drop area.
            BattleBoard(
                boardSize = config.boardSize,
                terrain = uiState.value.terrain,
                visibleShips = uiState.value.ships.filter { it.isPlaced }.flatMap { it.cells }.toSet(),
                attacks = emptyMap(),
                sunkCells = emptySet(),
                selectedShipCells = uiState.value.selectedShip?.cells ?: emptySet(),
                highlightedCells = hoverCells,
                // Зелёная подсветка — корабль можно положить, красная — нельзя.
                highlightColor = Color(if (isValidDrop) 0xFF6DD6A5 else 0xFFFF6B5E),
                interactive = true,
                onCellTap = { cell ->
                    if (!tapBoardWhileCarrying(model, carriedShipId, pendingShipId, dragCell, dragOffset, boardDragGrabOffset, cell)) {
                        model.handleBoardTap(cell)
                    }
                },
                dragEnabled = true,
                onCellDragStart =
                    StartBoardDragReference(uiState, carriedShipId, pendingShipId, boardDragGrabOffset, dragCell, dragOffset),
                onCellDrag = UpdateBoardDragAction(pendingShipId, boardDragGrabOffset, dragCell),
                onCellDragEnd = FinishBoardDragAction(model, pendingShipId, boardDragGrabOffset, dragCell, dragOffset),
                onCellDragCancel = ClearDragPreviewAction(pendingShipId, dragCell, dragOffset, boardDragGrabOffset),
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { boardCoordinates.value = it.boundsInRoot() },
                contentDescription = "Поле расстановки флота",
            )
            Text(
                "Коснитесь корабля в резерве — он поднимется в руку. " +
                    "Ведите пальцем по карте и отпустите на свободной клетке. Поворот и ландшафт учитываются автоматически.",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = foam.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // This is the same reserve wiring as in the wide branch, and the two copies must stay
            // in step.
            FleetReserve(
                state = uiState.value,
                draggedShipId = pendingShipId.value,
                onSelect = { shipId ->
                    toggleCarriedShip(model, carriedShipId, pendingShipId, dragCell, dragOffset, boardDragGrabOffset, shipId)
                },
                onShipDragStart =
                    StartCardDragHandler(config, pendingShipId, dragOffset, boardDragGrabOffset, boardBounds, dragCell),
                onShipDrag = UpdateCardDragHandler(config, pendingShipId, dragOffset, boardBounds, dragCell),
                onShipDragEnd =
                    FinishCardDragReference(config, model, pendingShipId, boardBounds, dragCell, dragOffset, boardDragGrabOffset),
                onShipDragCancel = ClearCardDragPreviewHandler(pendingShipId, dragCell, dragOffset, boardDragGrabOffset),
            )
            // These are the same control callbacks as in the wide branch.
            PlacementControls(
                uiState.value,
                RemoveSelectedAction(model),
                AutoPlaceAction(model),
                ResetPlacementControlAction(model),
            )
            // The same allPlaced rule gates the start button here as in the wide layout.
            PrimaryAction(
                if (uiState.value.allPlaced) "НАЧАТЬ БОЙ" else "РАЗМЕСТИТЕ ВСЕ КОРАБЛИ",
                Modifier.fillMaxWidth(),
                uiState.value.allPlaced,
                { confirmPlacement(model, onConfirm) },
            )
            Spacer(Modifier.height(4.dp))
        }
    }
    // Корабль под пальцем рисуется поверх всего экрана.
    val ghostOffset = dragOffset.value
    // The ghost is drawn only while both a finger offset and a dragged ship are present. The
    // offset stored in dragOffset positions it, and isValidDrop is passed through so the ghost can
    // reflect whether the drop is allowed.
    if (ghostOffset != null && draggedShip != null) {
        DragShipGhost(draggedShip, ghostOffset, isValidDrop)
    }
}

/*
 * Builds the board and carried-ship banner of the fleet placement screen and wires their drag and
 * tap events to a FleetPlacementViewModel. The handlers share a set of MutableState holders:
 * pendingShipId marks a drag in progress, boardDragGrabOffset holds the grab offset, dragCell
 * follows the preview anchor, dragOffset is reset, and carriedShipId holds the ship picked up by
 * tap. A drag
 * starts through startBoardDrag, moves with each cell reported, and on end places the dragged
 * ship through finishBoardDrag before clearing the preview. Cancelling clears the same holders
 * without placing anything.
 */
// Square placement board sized to the smaller side of the available space.
@Composable
private fun BoxWithConstraintsScope.PlacementBoard(
    state: State<PlacementUiState>,
    model: FleetPlacementViewModel,
    boardBounds: MutableState<Rect?>,
    carriedShipId: MutableState<Int?>,
    pendingShipId: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
    boardDragGrabOffset: MutableState<Cell?>,
    config: GameConfig,
    canPlace: Boolean,
    hoverCells: Set<Cell>,
) {
    // The smaller of the two constraint extents keeps the board square and inside the box; a 360
    // by 640 dp space gives a 360 dp board. This Dp size is separate from config.boardSize passed
    // below.
    val boardSize = minOf(maxWidth, maxHeight)
    BattleBoard(
        boardSize = config.boardSize,
        terrain = uiState(state).terrain,
        visibleShips = uiState(state).ships
            .filter(DeploymentShip::isPlaced)
            .flatMap(DeploymentShip::cells)
            .toSet(),
        attacks = emptyMap(),
        sunkCells = emptySet(),
        selectedShipCells = uiState(state).selectedShip?.cells.orEmpty(),
        highlightedCells = hoverCells,
        highlightColor = if (canPlace) Color(0xFF6DD6A5) else Color(0xFFFF6B5E),
        interactive = true,
        onCellTap = { cell ->
            if (!tapBoardWhileCarrying(model, carriedShipId, pendingShipId, dragCell, dragOffset, boardDragGrabOffset, cell)) {
                // Reached only when tapBoardWhileCarrying returned false, so a tap it already
                // handled is not also passed to the model.
                model.handleBoardTap(cell)
            }
        },
        dragEnabled = true,
        onCellDragStart = remember(state) {
            // Keyed on the State holder rather than its value, so the handler is rebuilt only if a
            // different holder is passed in; it reads the current value when called.
            boardDragHandler(state, carriedShipId, pendingShipId, boardDragGrabOffset, dragCell, dragOffset)
        },
        onCellDrag = remember {
            // Captures only MutableState holders, so remembering it without keys still reads and
            // writes their current values.
            boardDropHandler(pendingShipId, boardDragGrabOffset, dragCell)
        },
        onCellDragEnd = remember(model) {
            // Keyed on model so a new view model gets a handler that calls it instead of the old
            // one.
            boardPlaceHandler(model, pendingShipId, boardDragGrabOffset, dragCell, dragOffset)
        },
        onCellDragCancel = remember {
            boardCancelHandler(pendingShipId, dragCell, dragOffset, boardDragGrabOffset)
        },
        modifier = Modifier
            .size(boardSize)
            .onGloballyPositioned { coords -> boardBounds.value = coords.boundsInRoot() },
        contentDescription = "Поле расстановки флота",
    )
}

/**
 * Starts a board drag on the touched cell through startBoardDrag: the ship under it is taken with
 * its grab offset, and the preview starts on the ship's anchor.
 */
private fun boardDragHandler(
    state: State<PlacementUiState>,
    carriedShipId: MutableState<Int?>,
    pendingShipId: MutableState<Int?>,
    boardDragGrabOffset: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
): (Cell) -> Unit = StartBoardDragHandler(state, carriedShipId, pendingShipId, boardDragGrabOffset, dragCell, dragOffset)

private fun boardDropHandler(
    pendingShipId: MutableState<Int?>,
    boardDragGrabOffset: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
): (Cell) -> Unit = UpdateBoardDragHandler(pendingShipId, boardDragGrabOffset, dragCell)

private fun boardPlaceHandler(
    model: FleetPlacementViewModel,
    pendingShipId: MutableState<Int?>,
    boardDragGrabOffset: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
): (Cell) -> Unit =
    // A drop places the dragged ship at the cell less the grab offset, then the preview is
    // cleared; carriedShipId is left as it is here.
    FinishBoardDragHandler(model, pendingShipId, boardDragGrabOffset, dragCell, dragOffset)

private fun boardCancelHandler(
    pendingShipId: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
    boardDragGrabOffset: MutableState<Cell?>,
): () -> Unit = ClearDragPreviewHandler(pendingShipId, dragCell, dragOffset, boardDragGrabOffset)

// Drops the carried ship and clears any drag preview.
private fun cancelCarriedShip(
    carriedShipId: MutableState<Int?>,
    pendingShipId: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
    boardDragGrabOffset: MutableState<Cell?>,
) {
    // Clears carriedShipId as well as the preview holders, which boardCancelHandler does not touch.
    writeCarriedShipId(carriedShipId, null)
    clearDragPreview(pendingShipId, dragCell, dragOffset, boardDragGrabOffset)
}

// Picks up the tapped ship, or puts it back if it is already being carried.
private fun toggleCarriedShip(
    model: FleetPlacementViewModel,
    carriedShipId: MutableState<Int?>,
    pendingShipId: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
    boardDragGrabOffset: MutableState<Cell?>,
    shipId: Int,
) {
    // Tapping a different ship replaces the carried one; tapping the same id puts it back. With
    // ship 2 carried, tapping 3 picks up 3, and tapping 3 again clears it.
    if (readCarriedShipId(carriedShipId) != shipId) {
        pickUpShip(model, carriedShipId, pendingShipId, dragCell, dragOffset, boardDragGrabOffset, shipId)
    } else {
        writeCarriedShipId(carriedShipId, null)
        clearDragPreview(pendingShipId, dragCell, dragOffset, boardDragGrabOffset)
    }
}

private fun confirmPlacement(model: FleetPlacementViewModel, onConfirmed: () -> Unit) {
    // onConfirmed runs only when the model's confirm returns true.
    if (model.confirm()) {
        onConfirmed()
    }
}

@Composable
private fun PlacementStatus(state: PlacementUiState) {
    PlacementStatusBody(state)
}

@Composable
private fun CarriedShipBanner(
    shipId: Int?,
    ships: List<DeploymentShip>,
    onCancel: () -> Unit,
) {
    // Draws nothing when shipId is null or matches no ship in the list.
    val carried = ships.firstOrNull { it.id == shipId } ?: return
    // The whole banner is clickable and calls onCancel; the clip before clickable keeps the press
    // ripple within the rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onCancel),
        shape = RoundedCornerShape(4.dp),
        color = gold.copy(alpha = 0.16f),
        border = BorderStroke(1.dp, gold.copy(alpha = 0.7f)),
    ) {
        CarriedShipBannerContent(carried)
    }
}

/*
 * Draws the status and control pieces shown while ships are being placed: a banner naming the
 * carried ship, a status panel built from a PlacementUiState, and a menu panel for a selected
 * ship. All three only read what they are given. The menu hands its move and rotate callbacks
 * straight on to SelectedShipMenuContent, so any state change happens in the caller.
 */
@Composable
fun CarriedShipBannerContent(
    ship: DeploymentShip
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.padding(10.dp)
    ) {
        // A weight of 1 makes this text take all the width the trailing label does not need. That
        // pushes the label to the right edge and makes a long ship name wrap rather than crowd it
        // out.
        Text(
            text = "В РУКЕ: ${ship.name}  —  коснитесь клетки на карте",
            color = parchment,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = "ОТМЕНА",
            color = gold,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

@Composable
private fun PlacementStatusBody(state: PlacementUiState) {
    ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(12.dp)
        ) {
            // Top row: placed count + selected ship name
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Shows progress as placed over total, so 3 placed of 10 ships reads "3 / 10". The
                // total is the size of state.ships.
                Text(
                    text = "РАЗМЕЩЕНО ${state.placedCount} / ${state.ships.size}",
                    color = gold,
                    style = MaterialTheme.typography.labelLarge
                )
                // When no ship is selected, the elvis fallback shows a prompt to choose one
                // instead of a name.
                Text(
                    text = state.selectedShip?.let { "ВЫБРАН: ${it.name}" } ?: "ВЫБЕРИТЕ КОРАБЛЬ",
                    color = parchment,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            // The foam colour at 78% opacity keeps the message visually below the headline row.
            Text(
                text = state.message,
                color = foam.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 5.dp)
            )
        }
    }
}

@Composable
private fun SelectedShipMenu(
    ship: DeploymentShip,
    moveMode: Boolean,
    onMove: () -> Unit,
    onRotate: () -> Unit
) {
    ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
        SelectedShipMenuContent(ship, moveMode, onMove, onRotate)
    }
}

/*
 * Draws the menu for the currently selected ship during fleet placement: an uppercased title, an
 * optional drag hint and two equal-width action buttons. The caller holds all state, chooses
 * moveMode and handles the two callbacks, which pass straight to SecondaryAction.
 */
// Selected-ship menu content: the ship's name, the movement hint and the move and rotate actions.
@Composable
private fun SelectedShipMenuContent(
    ship: DeploymentShip,
    moveMode: Boolean,
    onMove: () -> Unit,
    onRotate: () -> Unit
) {
    Column(
        Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Kotlin's uppercase() is locale-independent, so the title renders the same on every
        // device.
        Text("КОРАБЛЬ: ${ship.name.uppercase()}", color = gold, style = MaterialTheme.typography.labelLarge)
        if (moveMode) {
            Text(
                "Режим перемещения: потяните корабль на свободные клетки.",
                Modifier.padding(top = 3.dp, bottom = 7.dp),
                color = foam.copy(.75f),
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Without the hint, this 7dp gap matches the hint's bottom padding, so the buttons
            // keep the same spacing below the text.
            Spacer(Modifier.height(7.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Both buttons get weight 1f, so they split the row width evenly after the 7dp gap.
            SecondaryAction("ПЕРЕМЕСТИТЬ", Modifier.weight(1f), onClick = onMove)
            SecondaryAction("ПОВЕРНУТЬ", Modifier.weight(1f), onClick = onRotate)
        }
    }
}

/*
 * Shows the fleet placement controls as one row of three equal-width buttons: remove, auto and
 * reset. Each button forwards its click to a callback from the caller, and only the remove button
 * reads the placement state.
 */
@Composable
private fun PlacementControls(
    state: PlacementUiState,
    onRemove: () -> Unit,
    onAuto: () -> Unit,
    onReset: () -> Unit
) {
    // Every button gets weight(1f), so the three split the row width evenly after the 7 dp gaps.
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only a selected ship that is already on the board can be removed.
        SecondaryAction(
            text = "УБРАТЬ",
            modifier = Modifier.weight(1f),
            enabled = state.selectedShip?.isPlaced == true,
            onClick = onRemove
        )
        // Auto and reset pass no enabled argument, so nothing in the placement state affects them.
        SecondaryAction("АВТО", Modifier.weight(1f), onClick = onAuto)
        SecondaryAction("СБРОС", Modifier.weight(1f), onClick = onReset)
    }
}

/*
 * Draws the ship reserve used during fleet placement: a header with a blinking scroll hint sits
 * above a horizontally scrolling row of ships. The row and the hint share one lazy list state, so
 * the hint shows only when the row overflows, and a click on it scrolls one item past the visible
 * edge. Selection and drag events are not handled here; they go unchanged to
 * fleetReserveRowContent together with the row's scope.
 */
/**
 * draggedShipId is null when no drag is in progress; it and all callbacks are passed through to
 * the row content without being read here.
 */
@Composable
private fun FleetReserve(
    state: PlacementUiState,
    draggedShipId: Int?,
    onSelect: (Int) -> Unit,
    onShipDragStart: (Int, Offset) -> Unit,
    onShipDrag: (Offset) -> Unit,
    onShipDragEnd: (Offset) -> Unit,
    onShipDragCancel: () -> Unit
) {
    val listState = rememberLazyListState()
    // derivedStateOf makes the header recompose only when the scroll flags flip, not on every
    // scroll frame.
    val canScrollForward by remember { derivedStateOf { listState.canScrollForward } }
    val canScrollBackward by remember { derivedStateOf { listState.canScrollBackward } }
    val coroutineScope = rememberCoroutineScope()
    val blinkTransition = rememberInfiniteTransition(label = "reserve hint blink")
    // Alpha runs from 0.35 to 1 over 900 ms and then back again, forever, while the hint is on
    // screen.
    val blinkAlpha by blinkTransition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "reserve hint alpha"
    )

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("РЕЗЕРВ ФЛОТА", color = gold, style = MaterialTheme.typography.labelLarge)
            // The hint appears only when the row overflows in some direction; if it can scroll
            // both ways, the forward arrow wins.
            if (canScrollForward || canScrollBackward) {
                Text(
                    text = if (canScrollForward) {
                        "ЛИСТАЙТЕ ВПРАВО  →"
                    } else {
                        "ЛИСТАЙТЕ ВЛЕВО  ←"
                    },
                    modifier = Modifier
                        .clickable(
                            onClick = {
                                if (state.ships.isEmpty()) return@clickable
                                val visibleItems = listState.layoutInfo.visibleItemsInfo
                                val targetIndex = if (canScrollForward) {
                                    // Targets the item just after the last visible one, e.g.
                                    // visible indices 2..4 give 5; with nothing laid out it falls
                                    // back to 0.
                                    visibleItems.lastOrNull()?.index?.plus(1) ?: 0
                                } else {
                                    // Targets the item just before the first visible one, e.g.
                                    // first visible 0 gives -1, which the clamp below turns into
                                    // 0.
                                    visibleItems.firstOrNull()?.index?.minus(1) ?: 0
                                }

                                // Animate scroll to target
                                coroutineScope.launch {
                                    // The clamp keeps the target inside 0..lastIndex, so with 6
                                    // ships a computed 6 becomes 5.
                                    scrollReserveToTarget(listState, targetIndex, state)
                                }
                            }
                        )
                        .alpha(blinkAlpha),
                    color = tide,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }

        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // this is the LazyRow's LazyListScope, handed over explicitly so the row items are
            // emitted into this list.
            fleetReserveRowContent(
                state = state,
                draggedShipId = draggedShipId,
                onSelect = onSelect,
                onShipDragStart = onShipDragStart,
                onShipDrag = onShipDrag,
                onShipDragEnd = onShipDragEnd,
                onShipDragCancel = onShipDragCancel,
                lazyListScope = this
            )
        }
    }
}

/*
 * Renders the fleet reserve for placement as lazy-list items, one card per ship, and turns taps
 * and drags on a card into callbacks. fleetReserveRowContent feeds each DeploymentShip from
 * PlacementUiState into ShipCard, binding the ship only to the click and drag-start callbacks. The
 * later drag, end and cancel callbacks carry just a position, so the caller must remember which
 * ship a drag started on. ShipCard records its own root position after each layout and adds it to
 * local pointer offsets, so every drag position reaches the caller in root coordinates.
 */
/**
 * Selection is matched with equality against state.selectedShip, while dragging is matched by id
 * against draggedShipId.
 */
private fun fleetReserveRowContent(
    state: PlacementUiState,
    draggedShipId: Int?,
    onSelect: (Int) -> Unit,
    onShipDragStart: (Int, Offset) -> Unit,
    onShipDrag: (Offset) -> Unit,
    onShipDragEnd: (Offset) -> Unit,
    onShipDragCancel: () -> Unit,
    lazyListScope: LazyListScope,
) {
    // Keys are ship ids, so they must be unique within state.ships because lazy lists reject
    // duplicate keys; stable keys also keep each card's remembered origin with its own ship.
    lazyListScope.items(
        items = state.ships,
        key = { ship -> ship.id },
    ) { ship ->
        ShipCard(
            ship = ship,
            selected = state.selectedShip == ship,
            dragging = draggedShipId == ship.id,
            onClick = FleetReserveSelectAction(onSelect, ship),
            onShipDragStart = FleetReserveDragStartAction(onShipDragStart, ship),
            onShipDrag = onShipDrag,
            onShipDragEnd = onShipDragEnd,
            onShipDragCancel = onShipDragCancel,
        )
    }
}

/**
 * Card opacity puts dragging ahead of placement, so a placed ship that is being dragged shows at
 * 0.25 and not 0.5.
 */
@Composable
private fun ShipCard(
    ship: DeploymentShip,
    selected: Boolean,
    dragging: Boolean,
    onClick: () -> Unit,
    onShipDragStart: (Offset) -> Unit,
    onShipDrag: (Offset) -> Unit,
    onShipDragEnd: (Offset) -> Unit,
    onShipDragCancel: () -> Unit,
) {
    // Holds the card's top-left corner in root coordinates, and onGloballyPositioned writes it
    // after each layout.
    var cardOrigin by remember { mutableStateOf(Offset.Zero) }
    // The pointerInput block is keyed only on ship.id and does not restart when the card moves, so
    // it reads the origin through this updated state to get the current value instead of the one
    // captured when the block started.
    val latestOrigin by rememberUpdatedState(cardOrigin)
    Surface(
        modifier = Modifier
            .width(104.dp)
            .alpha(
                if (dragging) {
                    0.25f
                } else if (ship.isPlaced) {
                    0.5f
                } else {
                    1f
                },
            )
            .onGloballyPositioned { coordinates ->
                cardOrigin = coordinates.positionInRoot()
            }
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .pointerInput(ship.id) {
                // Pointer positions are reported in root coordinates, offset by the card's last known origin.
                var pointerStart = latestOrigin
                // For a card at root (40, 600), a press at local (10, 5) reports (50, 605) to
                // onShipDragStart.
                detectDragGestures(
                    onDragStart = { offset ->
                        pointerStart = latestOrigin + offset
                        onShipDragStart(pointerStart)
                    },
                    onDragEnd = { onShipDragEnd(pointerStart) },
                    onDragCancel = onShipDragCancel,
                ) { change, _ ->
                    change.consume()
                    // change.position is local to the card, so the origin is added again on every
                    // move; the change is consumed just before this so other pointer handlers see
                    // it as already handled.
                    pointerStart = latestOrigin + change.position
                    // pointerStart keeps the last reported position, and onDragEnd hands it back
                    // as the drop point; cancel reports no position.
                    onShipDrag(pointerStart)
                }
            },
        shape = RoundedCornerShape(4.dp),
        color = (if (selected) gold else seaGlass).copy(alpha = if (selected) 0.17f else 0.62f),
        border = BorderStroke(1.dp, if (selected) gold else gold.copy(alpha = 0.18f)),
    ) {
        Column(
            modifier = Modifier.padding(7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ShipSilhouette(
                ship = ship,
                modifier = Modifier.width(82.dp).height(35.dp),
            )
            Text(
                ship.name,
                color = if (selected) gold else parchment,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            // A placed ship shows a fixed label in tide instead of the cell count for its length.
            Text(
                if (ship.isPlaced) "НА ПОЛЕ" else cellCountLabel(ship.length),
                color = if (ship.isPlaced) tide else foam.copy(alpha = 0.5f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/*
 * Supports dragging ships during fleet placement: cellAt turns a pointer position inside the
 * board's measured bounds into a grid cell, DragShipGhost floats a small preview of the dragged
 * ship above the pointer, and ShipSilhouette draws a ship's cells scaled into any box. The ghost's
 * border turns green or red from the caller's validity flag, and cellCountLabel words a ship's
 * length in Russian.
 */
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
