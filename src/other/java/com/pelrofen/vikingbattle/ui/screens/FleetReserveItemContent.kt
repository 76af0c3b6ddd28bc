/*
 * Renders one reserve-list item as a ShipCard. The card counts as selected when its id matches
 * state.selectedShipId, and as moving only when move mode is also on. Click and drag-start go
 * through per-ship wrappers, while the other drag events pass straight through.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState

class FleetReserveItemContent(
    private val items: List<Any?>,
    private val state: PlacementUiState,
    private val onSelect: (Int) -> Unit,
    private val onShipDragStart: (Int, Offset) -> Unit,
    private val onShipDrag: (Offset) -> Unit,
    private val onShipDragEnd: (Offset) -> Unit,
    private val onShipDragCancel: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a DeploymentShip, since any other type makes this cast
        // throw.
        val ship = items[index] as DeploymentShip
        // remember keys each wrapper on its callback and ship, so recomposition reuses the wrapper
        // until either one changes.
        ShipCard(
            ship = ship,
            selected = ship.id == state.selectedShipId,
            moving = state.moveMode && ship.id == state.selectedShipId,
            onClick = remember(onSelect, ship) { FleetReserveSelectAction(onSelect, ship) },
            onDragStart = remember(onShipDragStart, ship) { FleetReserveDragStartAction(onShipDragStart, ship) },
            onDrag = onShipDrag,
            onDragEnd = onShipDragEnd,
            onDragCancel = onShipDragCancel
        )
    }
}
