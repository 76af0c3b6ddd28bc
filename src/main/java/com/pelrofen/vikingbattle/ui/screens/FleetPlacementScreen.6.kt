/*
 * Shows the fleet placement controls as one row of three equal-width buttons: remove, auto and
 * reset. Each button forwards its click to a callback from the caller, and only the remove button
 * reads the placement state.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState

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
