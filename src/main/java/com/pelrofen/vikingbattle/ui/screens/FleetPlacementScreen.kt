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

@Composable
fun FleetPlacementScreen(
    config: GameConfig,
    draftRepository: BattleDraftRepository,
    onBack: () -> Unit,
    onStart: () -> Unit,
) {
    // Every config field goes into the key, so a change to any of them gets a separate view model
    // and never one built for another setup.
    val viewModelKey =
        "placement-${config.boardSize}-${config.opponentCount}-${config.difficulty}-${config.campaignId}"
    val viewModel: FleetPlacementViewModel = viewModel(
        key = viewModelKey,
        factory = FleetPlacementViewModel.factory(config, draftRepository)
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
    val grab = remember { mutableStateOf(Cell(0, 0)) }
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
    val backdropModifier = Modifier.fillMaxSize()
    OceanBackdrop(backdropModifier) {
        fleetPlacementContent(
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
            onStart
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

private fun readGrabOffset(state: MutableState<Cell>): Cell {
    return state.value
}

private fun readCarriedShipId(state: MutableState<Int?>): Int? {
    return state.value
}

private fun readBounds(state: MutableState<Rect?>): Rect? {
    return state.value
}

/**
 * Resets the four preview holders to idle and leaves carried alone, so a tap-carried ship stays
 * picked up.
 */
internal fun clearDragPreview(
    selected: MutableState<Int?>,
    hover: MutableState<Cell?>,
    pointer: MutableState<Offset?>,
    grab: MutableState<Cell>,
) {
    writeSelectedShipId(selected, null)
    writeHoverCell(hover, null)
    writeOffset(pointer, null)
    writeGrabOffset(grab, Cell(0, 0))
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
    grab: MutableState<Cell>,
    shipId: Int,
) {
    viewModel.pickUpShip(shipId)
    writeCarriedShipId(carried, shipId)
    writeSelectedShipId(selected, shipId)
    writeHoverCell(hover, null)
    writeOffset(pointer, null)
    writeGrabOffset(grab, Cell(0, 0))
}

internal fun startCardDrag(
    config: GameConfig,
    selected: MutableState<Int?>,
    pointer: MutableState<Offset?>,
    grab: MutableState<Cell>,
    bounds: State<Rect?>,
    hover: MutableState<Cell?>,
    shipId: Int,
    offset: Offset,
) {
    writeSelectedShipId(selected, shipId)
    writeOffset(pointer, offset)
    // A card drag always holds the ship by its anchor, so the hover cell is the cell under the
    // pointer; cellAt may give null off the board, which leaves no preview.
    writeGrabOffset(grab, Cell(0, 0))
    writeHoverCell(
        hover, cellAt(offset, readBounds(bounds), config.boardSize)
    )
}

internal fun updateCardDrag(
    config: GameConfig,
    selected: MutableState<Int?>,
    pointer: MutableState<Offset?>,
    bounds: State<Rect?>,
    hover: MutableState<Cell?>,
    offset: Offset,
) {
    // Moves after a finish or clear are ignored until a new drag starts.
    if (readSelectedShipId(selected) == null) return
    writeOffset(pointer, offset)
    writeHoverCell(
        hover, cellAt(offset, readBounds(bounds), config.boardSize)
    )
}

internal fun finishCardDrag(
    config: GameConfig,
    viewModel: FleetPlacementViewModel,
    selected: MutableState<Int?>,
    bounds: State<Rect?>,
    hover: MutableState<Cell?>,
    pointer: MutableState<Offset?>,
    grab: MutableState<Cell>,
    offset: Offset,
) {
    val shipId = readSelectedShipId(selected)
    val cell = cellAt(offset, readBounds(bounds), config.boardSize)
    // The ship is placed only when released over a board cell, but the preview is cleared either
    // way, so a drop outside the board cancels the drag.
    if (shipId != null && cell != null) viewModel.placeShip(shipId, cell)
    clearDragPreview(selected, hover, pointer, grab)
}

// Picks the placed ship under the touched cell, else the carried ship, else the
// selected ship if it covers the cell; grabbing a ship on one of its cells keeps
// the offset between that cell and the ship's anchor.
internal fun startBoardDrag(
    state: State<PlacementUiState>,
    carried: MutableState<Int?>,
    selected: MutableState<Int?>,
    grab: MutableState<Cell>,
    hover: MutableState<Cell?>,
    pointer: MutableState<Offset?>,
    cell: Cell,
) {
    val shipAtCell = uiState(state).ships.firstOrNull { it.isPlaced && cell in it.cells }
    val carriedShip = uiState(state).ships.firstOrNull { it.id == readCarriedShipId(carried) }
    val ship =
        shipAtCell ?: carriedShip
        ?: uiState(state).selectedShip?.takeIf { it.isPlaced && cell in it.cells }
    val anchor = ship?.anchor
    // With no ship found nothing changes. A ship that does not cover the touched cell (for example
    // a carried ship not yet on the board) is selected with zero grab, and the touched cell acts
    // as its anchor.
    if (ship == null || anchor == null || cell !in ship.cells) {
        ship?.let {
            writeSelectedShipId(selected, it.id)
            writeGrabOffset(grab, Cell(0, 0))
            writeHoverCell(hover, cell)
            writeOffset(pointer, null)
        }
        return
    }
    writeSelectedShipId(selected, ship.id)
    // Anchor (2,3) touched at (2,5) gives grab (0,2), and the preview stays on the anchor.
    writeGrabOffset(grab, Cell(cell.row - anchor.row, cell.col - anchor.col))
    writeHoverCell(hover, anchor)
    writeOffset(pointer, null)
}

internal fun updateBoardDrag(
    selected: MutableState<Int?>,
    grab: MutableState<Cell>,
    hover: MutableState<Cell?>,
    cell: Cell,
) {
    // The anchor follows the finger minus the grab: grab (0,2) with the finger at (4,6) puts the
    // hover at (4,4).
    if (readSelectedShipId(selected) != null) {
        writeHoverCell(
            hover,
            Cell(
                cell.row - readGrabOffset(grab).row, cell.col - readGrabOffset(grab).col
            )
        )
    }
}

internal fun finishBoardDrag(
    viewModel: FleetPlacementViewModel,
    selected: MutableState<Int?>,
    grab: MutableState<Cell>,
    hover: MutableState<Cell?>,
    pointer: MutableState<Offset?>,
    cell: Cell,
) {
    val shipId = readSelectedShipId(selected)
    if (shipId != null) {
        // Uses the same anchor arithmetic as updateBoardDrag, so the drop lands where the preview
        // was drawn.
        viewModel.placeShip(
            shipId,
            Cell(
                cell.row - readGrabOffset(grab).row, cell.col - readGrabOffset(grab).col
            )
        )
    }
    clearDragPreview(selected, hover, pointer, grab)
}

// Returns true when a carried ship consumed the tap.
private fun tapBoardWhileCarrying(
    viewModel: FleetPlacementViewModel,
    carried: MutableState<Int?>,
    selected: MutableState<Int?>,
    hover: MutableState<Cell?>,
    pointer: MutableState<Offset?>,
    grab: MutableState<Cell>,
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
