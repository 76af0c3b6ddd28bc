/*
 * Draws the menu for the currently selected ship during fleet placement: an uppercased title, an
 * optional drag hint and two equal-width action buttons. The caller holds all state, chooses
 * moveMode and handles the two callbacks, which pass straight to SecondaryAction.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold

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
            SecondaryAction("ПЕРЕМЕСТИТЬ", Modifier.weight(1f), click = onMove)
            SecondaryAction("ПОВЕРНУТЬ", Modifier.weight(1f), click = onRotate)
        }
    }
}
