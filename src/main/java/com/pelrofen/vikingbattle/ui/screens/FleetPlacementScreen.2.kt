/*
 * Lays out the fleet deployment screen in one of two arrangements chosen by isWide and routes
 * every board and reserve gesture to top-level helper functions. The caller owns all drag state as
 * MutableState holders: the carried, pending and board-drag indices, the current drag cell, the
 * finger offset and the board coordinates. This composable hands the same holders to both the
 * board and the reserve, so either gesture source reads and writes one shared set. Model actions
 * such as rotate, auto-place, reset and remove are passed as method references, and the ship ghost
 * is emitted last, after whichever layout was chosen.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.domain.model.Campaign
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.ui.components.BattleBoard
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.placement.FleetPlacementViewModel
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState
import com.pelrofen.vikingbattle.ui.theme.foam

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
    boardCoordinates: MutableState<LayoutCoordinates?>,
    carriedIndex: MutableState<Int?>,
    pendingIndex: MutableState<Int?>,
    dragCell: MutableState<Cell?>,
    dragOffset: MutableState<Offset?>,
    boardDragIndex: MutableState<Int?>,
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
                // The wide layout hands the board to FleetBoardPane with the same state holders
                // that the compact branch wires into BattleBoard directly, instead of building
                // BattleBoard here.
                FleetBoardPane(
                    config,
                    isValidDrop,
                    hoverCells,
                    model,
                    uiState,
                    boardCoordinates,
                    carriedIndex,
                    pendingIndex,
                    dragCell,
                    dragOffset,
                    boardDragIndex,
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
                // passes all five drag holders to releaseCarriedShip.
                CarriedShipBanner(carriedIndex.value, uiState.value.ships) {
                    releaseCarriedShip(carriedIndex, pendingIndex, dragCell, dragOffset, boardDragIndex)
                }
                // The rotate and remove menu exists only while the UI state has a selected ship.
                // Both actions call model methods without arguments, so they act on the model's
                // own selection rather than on the ship passed in.
                uiState.value.selectedShip?.let { ship ->
                    SelectedShipMenu(
                        ship = ship,
                        moveMode = uiState.value.moveMode,
                        onRotate = model::rotateSelected,
                        onRemove = model::removeSelected,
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
                // config and boardBounds. A cleared gesture uses the same cancelDrag as the
                // board's own drag cancel.
                FleetReserve(
                    state = uiState.value,
                    pendingIndex = pendingIndex.value,
                    onPick = { index ->
                        armReserveShip(carriedIndex, pendingIndex, dragCell, dragOffset, boardDragIndex, model, index)
                    },
                    onDrag = { index, position ->
                        startReserveDrag(config, pendingIndex, dragOffset, boardDragIndex, boardBounds, dragCell, index, position)
                    },
                    onMove = { position ->
                        moveReserveDrag(config, pendingIndex, dragOffset, boardBounds, dragCell, position)
                    },
                    onDrop = { position ->
                        dropReserveDrag(config, model, pendingIndex, boardBounds, dragCell, dragOffset, boardDragIndex, position)
                    },
                    onClear = { cancelDrag(pendingIndex, dragCell, dragOffset, boardDragIndex) },
                )
                // Rotate here is the same model::rotateSelected as in the selected-ship menu, so
                // both buttons turn the same ship.
                PlacementControls(
                    uiState.value,
                    model::rotateSelected,
                    model::autoPlace,
                    model::reset,
                )
                // allPlaced drives both the label and the enabled flag, so this button stays
                // disabled until every ship is on the board. The click goes through startBattle
                // with onConfirm rather than calling onConfirm directly.
                PrimaryAction(
                    if (uiState.value.allPlaced) "НАЧАТЬ БОЙ" else "РАЗМЕСТИТЕ ВСЕ КОРАБЛИ",
                    Modifier.fillMaxWidth(),
                    uiState.value.allPlaced,
                    { startBattle(model, onConfirm) },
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
            CarriedShipBanner(carriedIndex.value, uiState.value.ships) {
                releaseCarriedShip(carriedIndex, pendingIndex, dragCell, dragOffset, boardDragIndex)
            }
            uiState.value.selectedShip?.let { ship ->
                SelectedShipMenu(
                    ship = ship,
                    moveMode = uiState.value.moveMode,
                    onRotate = model::rotateSelected,
                    onRemove = model::removeSelected,
                )
            }
            // Occupied cells are the union of the cells of ships with isPlaced set, so ships still
            // in reserve never appear on the board. The selected ship's cells are passed as the
            // drag highlight, and hoverCells shows the candidate drop area.
            BattleBoard(
                config.boardSize,
                uiState.value.terrain,
                uiState.value.ships.filter { it.isPlaced }.flatMap { it.cells }.toSet(),
                emptyMap(),
                incomingStrikeCells = emptySet(),
                dragHighlightCells = uiState.value.selectedShip?.cells ?: emptySet(),
                hoverCells = hoverCells,
                // Зелёная подсветка — корабль можно положить, красная — нельзя.
                dragTint = Color(if (isValidDrop) 0xFF6DD6A5 else 0xFFFF6B5E),
                interactive = true,
                onCellTap = { cell ->
                    tapBoardCell(model, carriedIndex, pendingIndex, dragCell, dragOffset, boardDragIndex, cell)
                },
                showDragPreview = true,
                onDragStart = { cell ->
                    startBoardDrag(uiState, carriedIndex, pendingIndex, boardDragIndex, dragCell, dragOffset, cell)
                },
                onDrag = { cell -> moveBoardDrag(pendingIndex, boardDragIndex, dragCell, cell) },
                onDragEnd = { cell ->
                    dropBoardDrag(model, pendingIndex, boardDragIndex, dragCell, dragOffset, cell)
                },
                onDragCancel = { cancelDrag(pendingIndex, dragCell, dragOffset, boardDragIndex) },
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { boardCoordinates.value = it },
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
                pendingIndex = pendingIndex.value,
                onPick = { index ->
                    armReserveShip(carriedIndex, pendingIndex, dragCell, dragOffset, boardDragIndex, model, index)
                },
                onDrag = { index, position ->
                    startReserveDrag(config, pendingIndex, dragOffset, boardDragIndex, boardBounds, dragCell, index, position)
                },
                onMove = { position ->
                    moveReserveDrag(config, pendingIndex, dragOffset, boardBounds, dragCell, position)
                },
                onDrop = { position ->
                    dropReserveDrag(config, model, pendingIndex, boardBounds, dragCell, dragOffset, boardDragIndex, position)
                },
                onClear = { cancelDrag(pendingIndex, dragCell, dragOffset, boardDragIndex) },
            )
            // These are the same control callbacks as in the wide branch, and the selected-ship
            // menu shares the rotate action.
            PlacementControls(
                uiState.value,
                model::rotateSelected,
                model::autoPlace,
                model::reset,
            )
            // The same allPlaced rule gates the start button here as in the wide layout.
            PrimaryAction(
                if (uiState.value.allPlaced) "НАЧАТЬ БОЙ" else "РАЗМЕСТИТЕ ВСЕ КОРАБЛИ",
                Modifier.fillMaxWidth(),
                uiState.value.allPlaced,
                { startBattle(model, onConfirm) },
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
