/*
 * Renders one reserve ship as a lazy list item: from the item index it picks the ship, flags it as
 * selected or dragged by comparing ids with the placement state and drag id, and hands those flags
 * to ShipCard with callbacks. Only click and drag start are bound to the ship; drag move, end and
 * cancel pass through unchanged.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState

internal class FleetReserveItem(
    private val items: List<DeploymentShip>,
    private val state: PlacementUiState,
    private val draggedShipId: Int?,
    private val onSelect: (DeploymentShip) -> Unit,
    private val onShipDragStart: (DeploymentShip, Offset) -> Unit,
    private val onShipDrag: (Offset) -> Unit,
    private val onShipDragEnd: (Offset) -> Unit,
    private val onShipDragCancel: () -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val ship = items[index]
        // A null selection id means no card is highlighted.
        val isSelected = state.selectedShipId != null && ship.id == state.selectedShipId
        val isDraggedReserve = draggedShipId != null && ship.id == draggedShipId
        // Callbacks are remembered per ship so the card is not recomposed needlessly
        val onClick = remember(onSelect, ship) { { onSelect(ship) } }
        val onDragStart = remember(onShipDragStart, ship) { { offset: Offset -> onShipDragStart(ship, offset) } }
        ShipCard(
            ship = ship,
            selected = isSelected,
            isDragged = isDraggedReserve,
            onClick = onClick,
            onDragStart = onDragStart,
            onDrag = onShipDrag,
            onDragEnd = onShipDragEnd,
            onDragCancel = onShipDragCancel
        )
    }
}
