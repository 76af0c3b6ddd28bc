/*
 * The app's sea-and-gold palette and the Material 3 theme built from it. Dark to light, the
 * ocean runs abyss → deepOcean → seaGlass; gold is the accent, parchment and foam are the light
 * text colours, tide is the teal info colour, blood and ember the red and orange warnings.
 */
package com.pelrofen.vikingbattle.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val abyss = Color(0xFF04121C)
val deepOcean = Color(0xFF0B2A3C)
val seaGlass = Color(0xFF2F6F80)
val tide = Color(0xFF3FB8AF)
val foam = Color(0xFFD9EEF8)
val gold = Color(0xFFE0B43A)
val parchment = Color(0xFFF5E199)
val blood = Color(0xFFB3261E)
val ember = Color(0xFFE8742A)

private val VikingColors = darkColorScheme(
    primary = gold,
    onPrimary = abyss,
    secondary = tide,
    onSecondary = abyss,
    background = deepOcean,
    onBackground = foam,
    surface = deepOcean,
    onSurface = foam,
    error = blood,
    onError = foam,
)

@Composable
fun VikingBattleTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = VikingColors, typography = Typography(), content = content)
}
