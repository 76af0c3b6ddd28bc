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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.multiplayer.PvpPublicPlayer
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.seaGlass

@Composable
private fun PvpTargetPlayerInfo(player: PvpPublicPlayer, selected: Boolean) {
    Column(
        modifier = Modifier.padding(horizontal = 3.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One line keeps a long name from making this column taller than its neighbours.
        Text(
            text = player.name,
            color = if (selected) gold else parchment,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
        // Ship count as afloat/total, e.g. "3/5"; nothing is divided, so "0/0" is shown as-is.
        Text(
            text = "${player.aliveShips}/${player.totalShips}",
            color = foam.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Stateless: the caller holds the current tab and changes it in onSelect.
 */
@Composable
private fun PvpTabs(
    tab: PvpBoardTab,
    onSelect: (PvpBoardTab) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight exists only inside RowScope, so each tab's modifier is built here and passed in;
        // equal weights give each tab half of the row.
        PvpTab(
            label = "ВРАЖЕСКИЙ ФЛОТ",
            selected = tab == PvpBoardTab.ENEMY,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(PvpBoardTab.ENEMY) },
        )
        PvpTab(
            label = "МОЙ ФЛОТ",
            selected = tab == PvpBoardTab.OWN,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(PvpBoardTab.OWN) },
        )
    }
}

@Composable
private fun PvpTab(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The clip must come before clickable: the modifier wraps the Surface from outside, so the
    // Surface's own shape does not bound the ripple, which would otherwise spread to square
    // corners.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(3.dp),
        color = if (selected) gold.copy(alpha = 0.18f) else seaGlass.copy(alpha = 0.36f),
        border = BorderStroke(
            1.dp,
            if (selected) gold else gold.copy(alpha = 0.14f),
        ),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 3.dp, vertical = 8.dp),
            color = if (selected) gold else foam.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}
