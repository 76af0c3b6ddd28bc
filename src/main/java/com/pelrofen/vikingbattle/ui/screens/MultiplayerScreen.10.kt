package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.multiplayer.PvpPublicPlayer
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerUiState
import com.pelrofen.vikingbattle.ui.multiplayer.PvpViewState
import com.pelrofen.vikingbattle.ui.theme.ember
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.seaGlass

@Composable
private fun PvpInfoContent(
    state: PvpViewState,
    uiState: MultiplayerUiState
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Rows follow the order of publicState.players. If myPlayerId matches no player, no row is
        // marked as the local one.
        state.publicState.players.forEach { player ->
            PvpPlayerRow(
                player = player,
                isMe = player.id == state.myPlayerId,
                isTurn = player.id == state.publicState.turnPlayerId
            )
        }
        // The pending notice appears in addition to the message below, not instead of it.
        if (uiState.actionPending) {
            Text(
                text = "Ожидаем подтверждения хоста...",
                color = foam.copy(alpha = 0.60f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Text(
            text = uiState.message,
            color = parchment,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun PvpPlayerRow(
    player: PvpPublicPlayer,
    isMe: Boolean,
    isTurn: Boolean
) {
    // Only the player whose id matches turnPlayerId gets the gold tint and gold border. Every
    // other row still gets a 1dp border, but in a transparent colour.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(3.dp),
        color = if (isTurn) gold.copy(alpha = 0.13f) else seaGlass.copy(alpha = 0.34f),
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            if (isTurn) gold.copy(alpha = 0.55f) else Color.Transparent
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all leftover width, pushing the label and counter to the
            // right edge.
            Text(
                text = player.name,
                modifier = Modifier.weight(1f),
                color = if (isMe) gold else parchment,
                style = MaterialTheme.typography.titleMedium
            )
            if (isMe) {
                // The trailing spaces keep the label apart from the ship counter.
                Text("ВЫ  ", color = gold, style = MaterialTheme.typography.labelLarge)
            }
            // Shows ships as alive/total, so 2 of 5 afloat reads "2/5". The count turns ember once
            // no ship is left alive.
            Text(
                "${player.aliveShips}/${player.totalShips}",
                color = if (player.aliveShips > 0) foam else ember,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * The caller's modifier sets size and placement, since none is applied here.
 */
@Composable
private fun PvpCounter(
    title: String,
    alive: Int,
    total: Int,
    accent: Color,
    modifier: Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        color = seaGlass.copy(alpha = 0.52f),
        border = androidx.compose.foundation.BorderStroke(1.dp, accent.copy(alpha = 0.50f))
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = parchment, style = MaterialTheme.typography.labelMedium)
            Text("$alive/$total", color = accent, style = MaterialTheme.typography.titleMedium)
        }
    }
}
