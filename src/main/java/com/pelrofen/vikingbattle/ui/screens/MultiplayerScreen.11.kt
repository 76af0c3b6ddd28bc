package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.multiplayer.PvpPublicPlayer
import com.pelrofen.vikingbattle.ui.multiplayer.PvpViewState
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.seaGlass

// Content of a PvP counter: a dimmed label above a "current / total" value.
@Composable
private fun PvpCounterContent(label: String, main: Int, reserve: Int, color: Color) {
    Column(
        Modifier.padding(9.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            label,
            color = foam.copy(alpha = .65f),
            style = MaterialTheme.typography.labelLarge
        )
        Text(
            "${main} / ${reserve}",
            color = color,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/**
 * Selection is read only from state.selectedTargetId. A tap just reports the player id and leaves
 * the highlight to the caller's updated state.
 */
@Composable
private fun PvpTargetSelector(state: PvpViewState, onSelect: (Int) -> Unit) {
    // With no targets, nothing is drawn at all, including the header.
    if (state.targets.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("ЦЕЛЬ АТАКИ", color = gold, style = MaterialTheme.typography.labelLarge)
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Every target sits in one non-scrolling row, so each tile narrows as the list grows.
            state.targets.forEach { player ->
                val selected = state.selectedTargetId == player.id
                // Weight 1f splits the row width equally between targets. Clipping comes before
                // clickable so the touch ripple stays inside the rounded 3dp corners that the
                // Surface draws.
                Surface(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(3.dp))
                        .clickable { onSelect(player.id) },
                    shape = RoundedCornerShape(3.dp),
                    color = if (selected) gold.copy(alpha = .18f) else seaGlass.copy(alpha = .38f),
                    border = BorderStroke(1.dp, if (selected) gold else gold.copy(alpha = .15f))
                ) {
                    PvpTargetItemContent(player, selected)
                }
            }
        }
    }
}
