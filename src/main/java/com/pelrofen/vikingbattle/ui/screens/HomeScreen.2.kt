/*
 * Builds the home menu as one scrolling column: a header row, an animated ship, the title, a
 * parchment panel filled from the player's progress, the navigation buttons, a row of rune badges
 * and a footer. Besides its scroll position, the screen keeps no state of its own. Every button
 * only forwards to a lambda from the caller. The seven MutableState parameters belong to the
 * caller and are only handed on to the rune-row helpers, so their values outlive recompositions of
 * this screen.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.RuneBadge
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment

// Body of the home menu: the header row, the title block, the parchment panel,
// the action buttons, the rune row and the footer line.
@Composable
fun HomeScreen(
    onOnline: () -> Unit,
    onFullOnline: () -> Unit,
    onCampaigns: () -> Unit,
    onAchievements: () -> Unit,
    progress: PlayerProgress,
    onGlossary: () -> Unit,
    onWeapons: () -> Unit,
    state: androidx.compose.runtime.MutableState<Int>,
    state1: androidx.compose.runtime.MutableState<Int>,
    state2: androidx.compose.runtime.MutableState<Int>,
    state3: androidx.compose.runtime.MutableState<Int>,
    state4: androidx.compose.runtime.MutableState<Int>,
    state5: androidx.compose.runtime.MutableState<Int>,
    state6: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Modifier order matters here: safeDrawingPadding comes before verticalScroll, so insets stay
    // outside the scrolling area, while the padding after it is applied to the scrolled content.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
            // SpaceBetween pushes the two header labels to opposite edges of the full-width row.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("ᛉ  СЕВЕРНЫЙ ПРИЛИВ", color = foam, style = MaterialTheme.typography.labelLarge)
                Text("ГОД 1000", color = gold.copy(alpha = .8f), style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.height(12.dp))
            // The ship gets a fixed 132dp height because the scrolling column offers its children
            // no bounded maximum height.
            AnimatedLongship(Modifier.fillMaxWidth().height(132.dp))
            // A 41sp line height below the 47sp font size draws the two title lines tighter than
            // the default spacing.
            Text("МОРСКОЙ\nБОЙ", color = parchment, fontSize = 47.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp, textAlign = TextAlign.Center, lineHeight = 41.sp)
            Text("ЛЕГЕНДЫ АРХИПЕЛАГА", color = gold, letterSpacing = 3.sp, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 4.dp, bottom = 16.dp))
            // The panel content is read from progress, so it recomposes whenever the caller
            // supplies a new progress value.
            ParchmentPanel(Modifier.fillMaxWidth()) { ParchmentContent(progress) }

            Spacer(Modifier.height(16.dp))
            // Only this first action uses the primary style; every other action below is
            // secondary.
            PrimaryAction("СВОБОДНАЯ БИТВА", Modifier.fillMaxWidth(), onClick = onOnline)
            Spacer(Modifier.height(9.dp))
            SecondaryAction("ИГРА С ДРУЗЬЯМИ", Modifier.fillMaxWidth(), onClick = onFullOnline)
            Spacer(Modifier.height(9.dp))
            SecondaryAction("СЮЖЕТНЫЕ КАМПАНИИ", Modifier.fillMaxWidth(), onClick = onCampaigns)
            Spacer(Modifier.height(9.dp))
            SecondaryAction("ДОСТИЖЕНИЯ", Modifier.fillMaxWidth(), onClick = onAchievements)
            Spacer(Modifier.height(9.dp))
            // Both buttons take weight 1f, so they split the row width equally after the 9dp gap.
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(9.dp), Alignment.Top) {
                SecondaryAction("ГЛОССАРИЙ", Modifier.weight(1f), onClick = onGlossary)
                SecondaryAction("ОРУЖИЕ", Modifier.weight(1f), onClick = onWeapons)
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                RuneBadge("ᛟ")
                RuneBadge("ᚱ")
                // Touches on this rune are tracked through four shared states.
                RuneBadge("ᛒ", Modifier.pointerInput(Unit) {
                    // The handler is created inside pointerInput keyed on Unit, so the block is
                    // not restarted on recomposition and keeps the state objects passed at first
                    // composition.
                    val h = RuneTouchHandler(state2, state3, state4, state5)
                    // detectTapGestures keeps listening for as long as the block runs and calls
                    // onTap once per completed tap.
                    detectTapGestures { h.onTap() }
                })
                // The icon reads progress.soundEnabled, while the toggle writes state6; this
                // screen does not connect the two values itself.
                SoundRune(progress.soundEnabled, onToggle = { toggleSound(state6) })
                // The rating helper gets state and state1, which are separate from the four states
                // used by the rune touch handler.
                RatingRune(onRate = { adjustRating(state, state1) })
            }
            // The footer uses foam at 55% alpha so it reads as secondary to the header labels.
            Text("PvP по Bluetooth и Wi-Fi • боты • кампании • драконы", color = foam.copy(.55f), textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp, bottom = 8.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
