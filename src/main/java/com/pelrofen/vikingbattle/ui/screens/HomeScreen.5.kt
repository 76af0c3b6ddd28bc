/*
 * Two private composables: a small clickable star button whose border and star outline pulse in
 * brightness, and a dialog that places sound settings on a parchment panel. Both only report taps
 * and toggles through callbacks and keep no state of their own.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.theme.Gold
import com.pelrofen.vikingbattle.ui.theme.SeaGlass

@Composable
private fun RatingRune(onClick: () -> Unit) {
    val transition = rememberInfiniteTransition(label = "rating rune")
    // The glow value moves from 0.62 to 1 over 1200 ms and then back, repeating forever, and
    // drives both gold alphas below.
    val glow by transition.animateFloat(
        initialValue = 0.62f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "rating rune glow"
    )
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(SeaGlass.copy(alpha = 0.78f))
            .border(1.dp, Gold.copy(alpha = 0.45f + glow * 0.45f), RoundedCornerShape(3.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(23.dp)) {
            // Five-pointed star outline: alternating outer and inner vertices
            val path = Path()
            val cx = size.width / 2f
            val cy = size.height / 2f
            // An outer radius of 0.48 of the width keeps the star's points just inside the 23 dp
            // canvas.
            val outer = size.width * 0.48f
            val inner = outer * 0.44f
            // Ten vertices 36° apart, starting at −90° so that the first point sits straight up.
            // Even indices take the outer radius and odd indices the inner one, giving five
            // points.
            repeat(10) { index ->
                val angle = Math.toRadians((index * 36 - 90).toDouble()).toFloat()
                val radius = if (index % 2 == 0) outer else inner
                val x = cx + kotlin.math.cos(angle.toDouble()).toFloat() * radius
                val y = cy + kotlin.math.sin(angle.toDouble()).toFloat() * radius
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // Closing the path joins the last inner vertex back to the top point.
            path.close()
            drawPath(
                path = path,
                color = Gold.copy(alpha = 0.72f + glow * 0.28f),
                style = Stroke(width = 1.8f)
            )
        }
    }
}

@Composable
private fun SoundSettingsDialog(
    enabled: Boolean,
    hitSoundsEnabled: Boolean,
    onChange: (Boolean) -> Unit,
    onHitSoundsChange: (Boolean) -> Unit,
    onClose: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls onClose, the same callback the panel
    // content receives.
    Dialog(onDismissRequest = onClose) {
        ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
            soundSettingsPanelContent(onClose, enabled, onChange, hitSoundsEnabled, onHitSoundsChange)
        }
    }
}
