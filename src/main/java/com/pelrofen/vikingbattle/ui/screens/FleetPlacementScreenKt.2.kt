/*
 * Renders the fleet reserve for placement as lazy-list items, one card per ship, and turns taps
 * and drags on a card into callbacks. fleetReserveItems feeds each DeploymentShip from
 * PlacementUiState into ShipCard, binding the ship only to the click and drag-start callbacks. The
 * later drag, end and cancel callbacks carry just a position, so the caller must remember which
 * ship a drag started on. ShipCard records its own root position after each layout and adds it to
 * local pointer offsets, so every drag position reaches the caller in root coordinates.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState
import com.pelrofen.vikingbattle.ui.theme.Foam
import com.pelrofen.vikingbattle.ui.theme.Gold
import com.pelrofen.vikingbattle.ui.theme.Parchment
import com.pelrofen.vikingbattle.ui.theme.SeaGlass
import com.pelrofen.vikingbattle.ui.theme.Tide

/**
 * Selection is matched with equality against state.selectedShip, while dragging is matched by id
 * against draggingShipId.
 */
private fun LazyListScope.fleetReserveItems(
    state: PlacementUiState,
    draggingShipId: Int?,
    onShipClick: (DeploymentShip) -> Unit,
    onShipDragStart: (DeploymentShip, Offset) -> Unit,
    onShipDrag: (Offset) -> Unit,
    onShipDragEnd: (Offset) -> Unit,
    onShipDragCancel: () -> Unit,
) {
    // Keys are ship ids, so they must be unique within state.ships because lazy lists reject
    // duplicate keys; stable keys also keep each card's remembered origin with its own ship.
    items(
        items = state.ships,
        key = { ship -> ship.id },
    ) { ship ->
        ShipCard(
            ship = ship,
            selected = state.selectedShip == ship,
            dragging = draggingShipId == ship.id,
            onClick = { onShipClick(ship) },
            onShipDragStart = { offset -> onShipDragStart(ship, offset) },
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
        color = (if (selected) Gold else SeaGlass).copy(alpha = if (selected) 0.17f else 0.62f),
        border = BorderStroke(1.dp, if (selected) Gold else Gold.copy(alpha = 0.18f)),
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
                color = if (selected) Gold else Parchment,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            // A placed ship shows a fixed label in Tide instead of the cell count for its length.
            Text(
                if (ship.isPlaced) "НА ПОЛЕ" else cellCountLabel(ship.length),
                color = if (ship.isPlaced) Tide else Foam.copy(alpha = 0.5f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
