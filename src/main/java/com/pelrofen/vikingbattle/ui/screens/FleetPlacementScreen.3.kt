/*
 * Builds the board and carried-ship banner of the fleet placement screen and wires their drag and
 * tap events to a FleetPlacementViewModel. The handlers share a set of MutableState holders:
 * pendingShipId marks a drag in progress, previewCell and dragCell follow the pointer's cell,
 * dragOffset is reset, and dragShipId holds the ship picked up by tap. A drag starts on the ship's
 * first cell, moves with each cell reported, and on end passes the cell to handleBoardTap before
 * clearing the preview. Cancelling clears the same holders without placing anything.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.ui.components.BattleBoard
import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState
import com.pelrofen.vikingbattle.ui.theme.gold

// Square placement board sized to the smaller side of the available space.
@Composable
private fun BoxWithConstraintsScope.PlacementBoard(
    state: State<PlacementUiState>,
    model: FleetPlacementViewModel,
    boardBounds: MutableState<Rect?>,
    dragShipId: MutableState<Int?>,
    pendingShipId: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
    previewCell: MutableState<Cell?>,
    config: GameConfig,
    canPlace: Boolean,
    occupied: Set<Cell>,
) {
    // The smaller of the two constraint extents keeps the board square and inside the box; a 360
    // by 640 dp space gives a 360 dp board. This Dp size is separate from config.boardSize passed
    // below.
    val boardSize = minOf(maxWidth, maxHeight)
    BattleBoard(
        boardSize = config.boardSize,
        terrain = placementStateOf(state).terrain,
        ownShipCells = placementStateOf(state).ships
            .filter(DeploymentShip::isPlaced)
            .flatMap(DeploymentShip::cells)
            .toSet(),
        correction = emptyMap(),
        revealedBlockedCells = emptySet(),
        selectedInventoryCells = placementStateOf(state).selectedShip?.cells.orEmpty(),
        occupiedCorrectionCells = occupied,
        scanPreviewTone = if (canPlace) Color(0xFF6DD6A5) else Color(0xFFFF6B5E),
        interactive = true,
        onCellClick = { cell ->
            if (!tapBoardWhileCarrying(model, dragShipId, pendingShipId, dragCell, dragOffset, previewCell, cell)) {
                // Reached only when tapBoardWhileCarrying returned false, so a tap it already
                // handled is not also passed to the model.
                model.handleBoardTap(cell)
            }
        },
        fleetEdgeDragEnabled = true,
        onFleetEdgeDragStarted = remember(state) {
            // Keyed on the State holder rather than its value, so the handler is rebuilt only if a
            // different holder is passed in; it reads the current value when called.
            boardDragHandler(state, dragShipId, pendingShipId, previewCell, dragCell, dragOffset)
        },
        onFleetEdgeDragMoved = remember {
            // Captures only MutableState holders, so remembering it without keys still reads and
            // writes their current values.
            boardDropHandler(pendingShipId, previewCell, dragCell)
        },
        onFleetEdgeDragEnded = remember(model) {
            // Keyed on model so a new view model gets a handler that calls it instead of the old
            // one.
            boardPlaceHandler(model, pendingShipId, previewCell, dragCell, dragOffset)
        },
        onFleetEdgeDragCancelled = remember {
            boardCancelHandler(pendingShipId, dragCell, dragOffset, previewCell)
        },
        modifier = Modifier
            .size(boardSize)
            .onGloballyPositioned { coords -> boardBounds.value = coords.boundsInRoot() },
        contentDescription = "Поле расстановки флота",
    )
}

/**
 * Sets both dragShipId and pendingShipId, and starts the preview at the ship's first cell; if the
 * id is not found or the ship has no cells, both cells are null.
 */
private fun boardDragHandler(
    state: State<PlacementUiState>,
    dragShipId: MutableState<Int?>,
    pendingShipId: MutableState<Int?>,
    previewCell: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
): (Int) -> Unit = { shipId ->
    val ship = placementStateOf(state).ships.find { it.id == shipId }
    setDragShipId(dragShipId, shipId)
    pendingShipId.value = shipId
    previewCell.value = ship?.cells?.firstOrNull()
    dragCell.value = ship?.cells?.firstOrNull()
    dragOffset.value = null
}

private fun boardDropHandler(
    pendingShipId: MutableState<Int?>,
    previewCell: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
): (Cell) -> Unit = { cell ->
    if (pendingShipId.value != null) {
        previewCell.value = cell
        dragCell.value = cell
    }
}

private fun boardPlaceHandler(
    model: FleetPlacementViewModel,
    pendingShipId: MutableState<Int?>,
    previewCell: MutableState<Cell?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
): (Cell) -> Unit = { cell ->
    val id = pendingShipId.value
    if (id != null) {
        // A drop goes through the same handleBoardTap path as a tap, then the preview is cleared;
        // dragShipId is left as it is here.
        model.handleBoardTap(cell)
        clearDragPreview(pendingShipId, dragCell, dragOffset, previewCell)
    }
}

private fun boardCancelHandler(
    pendingShipId: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
    previewCell: MutableState<Cell?>,
): () -> Unit = {
    clearDragPreview(pendingShipId, dragCell, dragOffset, previewCell)
}

// Drops the carried ship and clears any drag preview.
private fun cancelCarriedShip(
    dragShipId: MutableState<Int?>,
    pendingShipId: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
    previewCell: MutableState<Cell?>,
) {
    // Clears dragShipId as well as the preview holders, which boardCancelHandler does not touch.
    setDragShipId(dragShipId, null)
    clearDragPreview(pendingShipId, dragCell, dragOffset, previewCell)
}

// Picks up the tapped ship, or puts it back if it is already being carried.
private fun toggleCarriedShip(
    model: FleetPlacementViewModel,
    dragShipId: MutableState<Int?>,
    pendingShipId: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
    previewCell: MutableState<Cell?>,
    shipId: Int,
) {
    // Tapping a different ship replaces the carried one; tapping the same id puts it back. With
    // ship 2 carried, tapping 3 picks up 3, and tapping 3 again clears it.
    if (dragShipIdOf(dragShipId) != shipId) {
        pickUpShip(model, dragShipId, pendingShipId, dragCell, dragOffset, previewCell, shipId)
    } else {
        setDragShipId(dragShipId, null)
        clearDragPreview(pendingShipId, dragCell, dragOffset, previewCell)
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
