/*
 * Draws a longship on a Compose Canvas that bobs up and down without end. An infinite transition
 * moves the waterline each frame, and every shape is placed relative to the canvas center and that
 * waterline, so the whole ship rises and sinks as one. Later draws paint over earlier ones, so
 * call order sets the layering.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.pelrofen.vikingbattle.ui.theme.abyss
import com.pelrofen.vikingbattle.ui.theme.blood
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.tide

@Composable
private fun AnimatedLongship(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "longship")
    // The bob swings from -3 to 3 over 1700 ms and then reverses, so a full cycle takes 3400 ms;
    // it is in pixels and is not scaled.
    val bob by transition.animateFloat(
        initialValue = -3f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(1700), RepeatMode.Reverse),
        label = "bob",
    )

    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        val center = width / 2f
        // The waterline sits at 68% of the height plus the bob, so a height of 500 gives 340,
        // moving between 337 and 343.
        val water = height * 0.68f + bob
        // Ship is laid out for a 360-wide canvas and grows with the width, up to 1.3x
        val scale = (width / 360f).coerceAtMost(1.3f)

        // These map design offsets to pixels; at width 720 the scale is capped at 1.3, so x(100)
        // is 360 + 130 = 490.
        fun x(offset: Float): Float = center + offset * scale
        fun y(offset: Float): Float = water + offset * scale

        // Wave lines below the hull, narrowing as they go down
        repeat(5) { index ->
            val yy = y(27f + index * 5f)
            // The half-width shrinks from 130 to 98 design units over the five lines, which sit 27
            // to 47 units below the waterline.
            val half = (130f - index * 8f) * scale
            drawLine(tide.copy(alpha = 0.45f), Offset(center - half, yy), Offset(center + half, yy), strokeWidth = 2f)
        }

        val hull = Path().apply {
            moveTo(x(-112f), y(0f))
            lineTo(x(105f), y(0f))
            lineTo(x(82f), y(22f))
            lineTo(x(-86f), y(22f))
            close()
        }
        drawPath(hull, color = Color(0xFF5B321D))

        // Only the top-left corner goes through x and y; the width and height are just scaled, so
        // sizes never pick up the center or waterline shift.
        fun rect(color: Color, left: Float, top: Float, widthValue: Float, heightValue: Float) {
            drawRect(
                color = color,
                topLeft = Offset(x(left), y(top)),
                size = Size(widthValue * scale, heightValue * scale),
            )
        }

        rect(Color(0xFF8A5328), -100f, -10f, 200f, 12f)
        rect(gold.copy(alpha = 0.8f), -100f, -12f, 200f, 2f)
        rect(Color(0xFF6A3A20), 108f, -34f, 10f, 34f)
        rect(Color(0xFFE0C88B), 118f, -27f, 13f, 18f)
        rect(abyss, 121f, -24f, 3f, 3f)
        rect(Color(0xFFB74632), -10f, -72f, 5f, 62f)

        val sail = Path().apply {
            moveTo(x(-8f), y(-70f))
            lineTo(x(58f), y(-58f))
            lineTo(x(44f), y(-22f))
            lineTo(x(-8f), y(-26f))
            close()
        }
        drawPath(sail, color = Color(0xFFD8C28D))
        // The outline is drawn after the fill so it stays visible on top.
        drawPath(sail, color = Color(0xFF5F4930), style = Stroke(width = 2f))
        rect(blood, 24f, -58f, 14f, 14f)

        // Shields along the hull
        repeat(8) { index ->
            rect(Color(0xFFC49A4C), -88f + index * 23f, 2f, 15f, 15f)
            // Each inner square is inset by 2 on every side of its 15-unit outer square, and the
            // shields are 23 units apart.
            rect(Color(0xFF3C6670), -86f + index * 23f, 4f, 11f, 11f)
        }

        // Oars
        repeat(4) { index ->
            rect(Color(0xFFE3D4AB), -40f + index * 22f, -19f, 2f, 28f)
        }
    }
}
