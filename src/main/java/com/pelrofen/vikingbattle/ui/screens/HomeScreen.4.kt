/*
 * Draws an animated sound toggle button and provides helpers that close or submit a feedback
 * prompt and then pass a held millisecond time to a report callback. The button's background,
 * border and icon alpha all follow one infinite glow value, so they pulse together. The icon is
 * drawn on a Canvas as a speaker body plus either arcs or a cross. The close and submit helpers
 * report only when the held time is above zero. reportTimestamp instead always reports the current
 * wall-clock time.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.ui.theme.Foam
import com.pelrofen.vikingbattle.ui.theme.Gold
import com.pelrofen.vikingbattle.ui.theme.SeaGlass

// Pulsing speaker button: draws sound waves when enabled and a cross when muted.
@Composable
private fun SoundRune(enabled: Boolean, onClick: () -> Unit) {
    // Glow runs from 0.55 to 1 over 1100 ms and then reverses, forever. Every alpha below is
    // linear in it: the background goes from 0.75+0.55*0.25=0.8875 to 1.0, and the border from
    // 0.7025 to 0.95.
    val glow by rememberInfiniteTransition(label = "sound rune").animateFloat(
        initialValue = 0.55f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1100), repeatMode = RepeatMode.Reverse),
        label = "sound rune glow"
    )

    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(SeaGlass.copy(alpha = 0.75f + glow * 0.25f))
            .border(
                1.dp,
                Gold.copy(alpha = 0.4f + glow * 0.55f),
                RoundedCornerShape(3.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(23.dp)) {
            // Enabled gold ranges in alpha from 0.8425 to 1.0, and muted foam from 0.46 to 0.55,
            // so the muted icon stays dimmer while still pulsing.
            val bone = if (enabled) Gold.copy(alpha = 0.65f + glow * 0.35f) else Foam.copy(alpha = 0.35f + glow * 0.2f)
            // boneLeft, 42% of the width, is the x where the cone's wide end sits. The rectangle
            // spans x 0 to 0.55*boneLeft and y 32%–68%, and the cone flares from there out to y
            // 18%–82%.
            val boneLeft = size.width * 0.42f
            drawRect(
                color = bone,
                topLeft = Offset(0f, size.height * 0.32f),
                size = androidx.compose.ui.geometry.Size(boneLeft * 0.55f, size.height * 0.36f)
            )
            drawPath(
                path = Path().apply {
                    moveTo(boneLeft * 0.55f, size.height * 0.32f)
                    lineTo(boneLeft, size.height * 0.18f)
                    lineTo(boneLeft, size.height * 0.82f)
                    lineTo(boneLeft * 0.55f, size.height * 0.68f)
                    close()
                },
                color = bone
            )

            if (enabled) {
                // With index 0 the arc's box is 0.3h tall at x 0.95*boneLeft. With index 1 it is
                // 0.58h tall at x 1.37*boneLeft and top 0.22h, so the second wave is larger and
                // further out. The sweep from -50° to 50° is centred on 3 o'clock, so both arcs
                // open rightward.
                repeat(2) { index ->
                    val radius = size.height * (0.3f + index * 0.28f)
                    drawArc(
                        color = bone,
                        startAngle = -50f,
                        sweepAngle = 100f,
                        useCenter = false,
                        topLeft = Offset(boneLeft * (0.95f + index * 0.42f), size.height * (0.36f - 0.14f * index)),
                        size = androidx.compose.ui.geometry.Size(size.width * 0.34f, radius),
                        style = Stroke(width = 1.6f)
                    )
                }
            } else {
                // This line and the next cross inside the box x 68%–95%, y 32%–68%, matching the
                // rectangle's vertical band.
                drawLine(
                    color = bone,
                    start = Offset(size.width * 0.68f, size.height * 0.32f),
                    end = Offset(size.width * 0.95f, size.height * 0.68f),
                    strokeWidth = 1.8f
                )
                drawLine(
                    color = bone,
                    start = Offset(size.width * 0.95f, size.height * 0.32f),
                    end = Offset(size.width * 0.68f, size.height * 0.68f),
                    strokeWidth = 1.8f
                )
            }
        }
    }
}

/**
 * The feedback is hidden before reporting, so it closes even when no time is reported.
 */
private fun dismissAndReport(onReport: (Long) -> Unit, feedbackVisible: MutableState<Boolean>, time: MutableState<Long>) {
    feedbackVisible.value = false
    if (time.value > 0L) {
        onReport(time.value)
    }
}

private fun invokeAndReport(onDismiss: () -> Unit, onReport: (Long) -> Unit, time: MutableState<Long>) {
    // onDismiss runs first; a time of zero or less skips the report.
    onDismiss()
    if (time.value > 0L) {
        onReport(time.value)
    }
}

private fun submitFeedbackAndReport(
    onSubmit: (Int, String) -> Unit,
    onReport: (Long) -> Unit,
    time: MutableState<Long>,
    rating: Int,
    comment: String
) {
    // Submission happens first, whether or not a time is reported afterwards.
    onSubmit(rating, comment)
    if (time.value > 0L) {
        onReport(time.value)
    }
}

private fun reportTimestamp(onReport: (Long) -> Unit) {
    // Reports epoch milliseconds with no positivity check, unlike the helpers above.
    onReport(System.currentTimeMillis())
}
