/*
 * Collects a board size, an opponent count and a difficulty for a free battle, and hands them to
 * onStart as a GameConfig. SetupScreen keeps the three choices in saveable state and derives fleet
 * counts from size and bot count through FleetFactory. SelectTile and DifficultyRow are stateless
 * selectable surfaces: the screen passes each its selected flag and a callback that writes the new
 * choice back into that state. Nothing reaches the caller until the start action is pressed, and
 * onBack only goes to the header.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import com.pelrofen.vikingbattle.audio.LocalGameSounds
import com.pelrofen.vikingbattle.domain.engine.FleetFactory
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.seaGlass

@Composable
fun SetupScreen(
    onBack: () -> Unit,
    onStart: (GameConfig) -> Unit,
) {
    // The starting choices are a 12 × 12 board, one bot and MEDIUM difficulty. rememberSaveable
    // restores them after activity recreation, while the fleet counts below are recomputed, not
    // saved.
    var boardSize by rememberSaveable { mutableIntStateOf(12) }
    var botCount by rememberSaveable { mutableIntStateOf(1) }
    // Difficulty has entries, so it is an enum, and enums are Serializable, so the default saver
    // can keep it in the saved-state Bundle.
    var difficulty by rememberSaveable { mutableStateOf(Difficulty.MEDIUM) }
    // First: ships of the player, second: ships of each bot
    val (playerShips, botShips) = remember(boardSize, botCount) { FleetFactory.fleetCounts(boardSize, botCount) }

    OceanBackdrop(modifier = Modifier.fillMaxSize()) {
        // safeDrawingPadding comes before verticalScroll, so the scroll area stays clear of system
        // bars and cutouts. The later padding sits inside the scroll, so it scrolls with the
        // panels. Scrolling lets the start action be reached on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ScreenHeader(
                title = "Свободная битва",
                subtitle = "Соберите флот и выберите противников",
                onBack = onBack,
            )

            ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text("РАЗМЕР ПОЛЯ", color = gold, style = MaterialTheme.typography.labelLarge)
                        Text("$boardSize × $boardSize", color = parchment, style = MaterialTheme.typography.titleLarge)
                    }
                    // The slider's 25 positions match the integer sizes 8 through 32: 23 inner
                    // steps plus the two ends. roundToInt() takes the nearest size to the float the
                    // drag gives, and coerceIn keeps the stored size inside that range.
                    Slider(
                        value = boardSize.toFloat(),
                        onValueChange = { boardSize = it.roundToInt().coerceIn(8, 32) },
                        valueRange = 8f..32f,
                        steps = 23,
                        colors = SliderDefaults.colors(
                            thumbColor = gold,
                            activeTrackColor = gold,
                        ),
                    )
                    // Each slider move that lands on a new integer changes boardSize and reruns
                    // fleetCounts. A drag that rounds to the same size writes an equal value,
                    // which does not invalidate the state, so the counts are not recomputed.
                    Text(
                        text = "$playerShips ваших кораблей • $botShips у каждого бота",
                        color = foam.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("ПРОТИВНИКИ", color = gold, style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(9.dp))
                    // Each of the three tiles gets weight(1f), so they split the row width evenly.
                    // The label uses "бот" for 1 and "бота" for 2 and 3, the Russian form for
                    // counts two to four.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (1..3).forEach { count ->
                            SelectTile(
                                text = "$count ${if (count == 1) "бот" else "бота"}",
                                selected = botCount == count,
                                modifier = Modifier.weight(1f),
                                onClick = { botCount = count },
                            )
                        }
                    }
                }
            }

            ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("СЛОЖНОСТЬ", color = gold, style = MaterialTheme.typography.labelLarge)
                    // Rows follow the enum's declaration order. Only the entry equal to the stored
                    // difficulty is drawn as selected, so exactly one row is highlighted.
                    Difficulty.entries.forEach { item ->
                        DifficultyRow(
                            difficulty = item,
                            selected = difficulty == item,
                            onClick = { difficulty = item },
                        )
                    }
                }
            }

            Text(
                "Острова блокируют выстрелы, айсберги дрейфуют, водовороты двигают корабли. Один манёвр и две способности доступны в каждом бою.",
                color = foam.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodyMedium,
            )

            // The arguments are positional, so their order must match GameConfig's constructor:
            // size, bot count, difficulty. The lambda reads the state when tapped, so the config
            // holds the choices shown at that moment.
            PrimaryAction(
                text = "РАССТАВИТЬ ФЛОТ",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    onStart(
                        GameConfig(
                            boardSize,
                            botCount,
                            difficulty,
                        ),
                    )
                },
            )
        }
    }
}

/**
 * A tile's look depends only on selected: a gold tint and a solid gold border when chosen,
 * sea-glass with a faint gold border otherwise. Its width comes from the modifier the caller
 * passes.
 */
@Composable
private fun SelectTile(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // sounds may be null, for example when no provider is installed. The safe call then skips the
    // click sound, but onClick still runs, so selection never depends on audio.
    val sounds = LocalGameSounds.current
    // clip comes before clickable so the press ripple stays inside the rounded corners. The
    // Surface gets the same shape so its fill and border match that outline.
    Surface(
        modifier = modifier.clip(RoundedCornerShape(4.dp)).clickable {
            sounds?.playMenuClick()
            onClick()
        },
        shape = RoundedCornerShape(4.dp),
        color = if (selected) gold.copy(alpha = 0.2f) else seaGlass.copy(alpha = 0.55f),
        border = BorderStroke(1.dp, if (selected) gold else gold.copy(alpha = 0.2f)),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(vertical = 12.dp),
            color = if (selected) gold else parchment,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A full-width row for one difficulty: a marker glyph, then its title and description. It plays
 * the same menu click as SelectTile, and its tints are a little fainter than SelectTile's, both
 * when selected and when not.
 */
@Composable
private fun DifficultyRow(
    difficulty: Difficulty,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val sounds = LocalGameSounds.current
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .clickable {
                sounds?.playMenuClick()
                onClick()
            },
        shape = RoundedCornerShape(4.dp),
        color = if (selected) gold.copy(alpha = 0.16f) else seaGlass.copy(alpha = 0.38f),
        border = BorderStroke(1.dp, if (selected) gold else gold.copy(alpha = 0.18f)),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("ᛉ", color = if (selected) gold else foam, style = MaterialTheme.typography.titleLarge)
            // weight(1f) gives the text column whatever width the marker leaves, so a long
            // description wraps inside the row instead of pushing past its edge.
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Text(difficulty.title, color = if (selected) gold else parchment, style = MaterialTheme.typography.titleMedium)
                Text(difficulty.description, color = foam.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
