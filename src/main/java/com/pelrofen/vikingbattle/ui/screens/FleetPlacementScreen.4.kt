/*
 * Draws the status and control pieces shown while ships are being placed: a banner naming the
 * carried ship, a status panel built from a PlacementUiState, and a menu panel for a selected
 * ship. All three only read what they are given. The menu hands its move and rotate callbacks
 * straight on to SelectedShipMenuLambda98, so any state change happens in the caller.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.placement.PlacementUiState
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment

@Composable
fun CarriedShipBannerLambda89(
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
        SelectedShipMenuLambda98(ship, moveMode, onMove, onRotate)
    }
}
