/*
 * Shared Compose building blocks for the game's screens: an animated backdrop, a translucent
 * bordered panel, two button styles, a header, a square badge, a stat tile and pixel-art
 * portraits. Both buttons read LocalGameSounds from the composition and wrap the caller's click so
 * the menu click sound plays first, and they skip the sound when no sounds object is present. The
 * header reuses SecondaryAction for its back control, so that click also plays the sound. Both
 * avatar composables delegate to the private drawPixelAvatar, which paints a fixed 16-cell grid
 * chosen by race, seed parity and rank.
 */
package com.pelrofen.vikingbattle.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrofen.vikingbattle.audio.LocalGameSounds
import com.pelrofen.vikingbattle.domain.model.BotProfile
import com.pelrofen.vikingbattle.domain.model.Race
import com.pelrofen.vikingbattle.ui.theme.abyss
import com.pelrofen.vikingbattle.ui.theme.deepOcean
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.seaGlass
import com.pelrofen.vikingbattle.ui.theme.tide

import kotlin.math.PI
import kotlin.math.sin

@Composable
fun OceanBackdrop(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val transition = rememberInfiniteTransition(label = "ocean")
    // The phase climbs from 0 to 1 over 9000 ms and then restarts at 0. It is read inside the
    // Canvas lambda, so each animation frame causes a redraw of that drawing.
    val wave = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9000), RepeatMode.Restart),
        label = "wave drift",
    )
    Box(modifier.background(Brush.verticalGradient(listOf(abyss, deepOcean, seaGlass)))) {
        Canvas(Modifier.matchParentSize()) {
            val line = tide.copy(alpha = 0.16f)
            repeat(9) { row ->
                val baseY = size.height * (0.12f + row * 0.105f)
                val path = Path().apply {
                    moveTo(0f, baseY)
                    var x = 0f
                    // Each curve is sampled every 16 px and joined with straight segments.
                    while (x <= size.width) {
                        // Since sin takes θ·π, x/width·5 gives 2.5 waves across the width, and
                        // adding row shifts each row by half a wave. wave·2 moves the phase by
                        // exactly one period per cycle, so the jump from 1 back to 0 draws the
                        // same curve. The amplitude is ±9 px.
                        val y = baseY + sin((x / size.width * 5f + wave.value * 2f + row) * PI).toFloat() * 9f
                        lineTo(x, y)
                        x += 16f
                    }
                }
                drawPath(path, line, style = Stroke(width = 2f))
            }
            repeat(35) { index ->
                val x = ((index * 97 + wave.value * size.width * 0.2f) % size.width)
                // Vertical positions are fixed and do not animate. With height 1000, index 20
                // gives 1060 % 1000 = 60. The largest product is 34 × 53 = 1802, so on taller
                // canvases the dots stay near the top.
                val y = (index * 53 % size.height.toInt()).toFloat()
                drawCircle(foam.copy(alpha = 0.18f), radius = 1.6f, center = Offset(x, y))
            }
        }
        content()
    }
}

@Composable
fun ParchmentPanel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The leading E6 alpha byte makes the fill mostly opaque, so the backdrop shows through only
    // faintly.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = Color(0xE60A2630),
        border = BorderStroke(1.dp, gold.copy(alpha = 0.45f)),
        content = content,
    )
}

@Composable
fun PrimaryAction(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val sounds = LocalGameSounds.current
    // The wrapper is rebuilt only when sounds or onClick change. The sound call comes before
    // onClick, and the safe call skips it when no sounds object is present.
    val wrappedClick = remember(sounds, onClick) {
        {
            sounds?.playMenuClick()
            onClick()
        }
    }
    Button(
        onClick = wrappedClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = gold,
            contentColor = abyss,
            disabledContainerColor = seaGlass,
            disabledContentColor = foam.copy(alpha = 0.5f),
        ),
        border = BorderStroke(1.dp, gold.copy(alpha = 0.8f)),
    ) {
        Text(text, modifier = Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun SecondaryAction(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val sounds = LocalGameSounds.current
    val wrappedClick = remember(sounds, onClick) {
        {
            sounds?.playMenuClick()
            onClick()
        }
    }
    OutlinedButton(
        onClick = wrappedClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        border = BorderStroke(1.dp, gold.copy(alpha = if (enabled) 0.7f else 0.25f)),
    ) {
        // The colour is set explicitly so the text dims together with the border when the button
        // is disabled.
        Text(text, color = if (enabled) parchment else foam.copy(alpha = 0.4f), style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun RuneBadge(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(seaGlass)
            .border(1.dp, gold.copy(alpha = 0.6f), RoundedCornerShape(3.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = gold, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun ScreenHeader(title: String, subtitle: String? = null, onBack: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back button appears only when onBack is given. The Column's weight(1f) then takes
        // the remaining width.
        if (onBack != null) SecondaryAction("‹ Назад", onClick = onBack)
        Column(Modifier.weight(1f)) {
            Text(title, color = parchment, style = MaterialTheme.typography.headlineMedium)
            subtitle?.let { Text(it, color = foam.copy(alpha = 0.72f), style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

@Composable
fun PixelAvatar(profile: BotProfile, modifier: Modifier = Modifier, size: Dp = 58.dp) {
    // The profile id acts as the seed that picks hair colour, and the difficulty ordinal sets the
    // number of rank marks.
    Canvas(modifier.size(size)) { drawPixelAvatar(profile.race, profile.id, profile.difficulty.ordinal) }
}

@Composable
fun HeroAvatar(modifier: Modifier = Modifier, size: Dp = 72.dp) {
    // Seed 0 is even, so the hair is the first colour, and rank 0 draws no marks.
    Canvas(modifier.size(size)) { drawPixelAvatar(Race.VIKING, 0, 0) }
}

// Draws a 16x16 pixel-art portrait scaled to the smaller side of the canvas.
private fun DrawScope.drawPixelAvatar(race: Race, seed: Int, rank: Int) {
    // The cell size comes from the shorter side, so a non-square canvas gets a square portrait
    // anchored at the top-left. For example, a 116 px canvas gives s = 7.25.
    val s = size.minDimension / 16f
    // The arguments are grid cells, not pixels: x and y pick the top-left cell, and w and h span
    // cells.
    fun px(color: Color, x: Int, y: Int, w: Int = 1, h: Int = 1) {
        drawRect(color, topLeft = Offset(x * s, y * s), size = Size(w * s, h * s))
    }
    val base = when (race) {
        Race.VIKING -> Color(0xFF326078)
        Race.ELF -> Color(0xFF2F6B42)
        Race.ORC -> Color(0xFF5E6B35)
        Race.MERFOLK -> Color(0xFF15656E)
        Race.PIRATE -> Color(0xFF613B35)
    }
    val dark = Color(0xFF071A24)
    px(base, 1, 1, 14, 14)
    // Drawing the dark square over the coloured one leaves a one-cell ring of the race colour.
    px(dark, 2, 2, 12, 12)
    val skin = when (race) { Race.ORC -> Color(0xFF7C9A4B); Race.MERFOLK -> Color(0xFF73B8B9); else -> Color(0xFFD5A77C) }
    // A negative odd seed gives a remainder of -1, which is not 0, so it gets the second colour
    // just like a positive odd seed.
    val hair = if (seed % 2 == 0) Color(0xFFD2A64A) else Color(0xFF6B3D24)
    px(skin, 4, 4, 8, 8)
    px(hair, 4, 3, 8, 2)
    // The race details are drawn after the skin and hair so they cover them. For example, the
    // Viking helmet across rows 2–3 hides the top hair row.
    when (race) {
        Race.VIKING -> { px(Color(0xFF8A9299), 3, 2, 10, 2); px(Color(0xFF8A9299), 2, 4, 2, 3); px(Color(0xFF8A9299), 12, 4, 2, 3); px(Color(0xFFF0E0B0), 2, 2, 2, 1); px(Color(0xFFF0E0B0), 12, 2, 2, 1); px(Color(0xFFB07A40), 5, 9, 6, 3) }
        Race.ELF -> { px(skin, 2, 6, 2, 2); px(skin, 12, 6, 2, 2); px(hair, 4, 2, 8, 2); px(gold, 6, 3, 4, 1) }
        Race.ORC -> { px(Color(0xFFDDE2C2), 6, 9, 1, 2); px(Color(0xFFDDE2C2), 9, 9, 1, 2); px(Color(0xFF332A1A), 6, 11, 4, 1) }
        Race.MERFOLK -> { px(Color(0xFF9BE5E8), 3, 2, 2, 1); px(Color(0xFF9BE5E8), 11, 2, 2, 1); px(gold, 6, 2, 4, 1) }
        Race.PIRATE -> { px(Color(0xFF20141A), 3, 3, 10, 2); px(Color(0xFF20141A), 11, 5, 2, 5); px(Color(0xFFE3D5B7), 7, 10, 2, 1) }
    }
    // The eyes come after the race details, so nothing drawn earlier, such as the pirate patch,
    // can cover them.
    px(Color(0xFF161015), 5, 7, 2, 1); px(Color(0xFF161015), 9, 7, 2, 1)
    // At most two marks are drawn, at cells 3 and 11 on row 12: rank 0 draws none, rank 1 draws
    // the left mark only, and rank 2 or higher draws both.
    repeat(rank.coerceAtMost(2)) { px(gold, 3 + it * 8, 12, 2, 1) }
    // The dark outer frame is painted last, over rows and columns 0 and 15.
    px(dark, 0, 0, 16, 1); px(dark, 0, 15, 16, 1); px(dark, 0, 0, 1, 16); px(dark, 15, 0, 1, 16)
}

@Composable
fun StatPill(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(3.dp)).background(seaGlass.copy(alpha = 0.8f)).border(1.dp, gold.copy(alpha = 0.25f), RoundedCornerShape(3.dp)).padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = gold, style = MaterialTheme.typography.titleMedium)
        Text(label, color = foam, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}
