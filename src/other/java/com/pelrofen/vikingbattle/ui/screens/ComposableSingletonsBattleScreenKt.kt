/*
 * Holds shared composable lambdas for the battle screen's label, icons, corner decoration and
 * hit-notice slot. Each is a property of one object, so every caller that reads a property gets
 * the same lambda instance.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.ui.battle.BattleHitNotice
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment

internal object `ComposableSingletons$BattleScreenKt` {
    /**
     * Gold label with 10 dp of padding left and right and 7 dp above and below its text.
     */
    var `lambda$141234582`: @Composable () -> Unit = {
        Text(
            "СВЕРНУТЬ",
            Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            color = gold,
            style = MaterialTheme.typography.labelLarge
        )
    }
    /**
     * Content for an animated container keyed by the current notice. When the notice is null the
     * full-width Box still composes but stays empty, so the banner disappears while the slot keeps
     * its top-center alignment.
     */
    var `lambda$592092911`: @Composable AnimatedContentScope.(BattleHitNotice?) -> Unit = { notice ->
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            if (notice != null) {
                HitNoticeBanner(notice)
            }
        }
    }
    var `lambda$-1159774773`: @Composable () -> Unit = {
        // Corner brackets: two short strokes at each corner of the canvas
        Canvas(Modifier.fillMaxSize().padding(9.dp)) {
            // Arm length comes from the width alone, so on a 200×100 canvas every stroke, vertical
            // ones included, is 68 px long.
            val arm = size.width * 0.34f
            // Strokes come in pairs, one pair per corner, going clockwise from the top-left, and
            // the two strokes of each pair meet at that corner's point.
            drawLine(gold, Offset(0f, arm), Offset(0f, 0f), strokeWidth = 2.1f)
            drawLine(gold, Offset(0f, 0f), Offset(arm, 0f), strokeWidth = 2.1f)
            drawLine(gold, Offset(size.width - arm, 0f), Offset(size.width, 0f), strokeWidth = 2.1f)
            drawLine(gold, Offset(size.width, 0f), Offset(size.width, arm), strokeWidth = 2.1f)
            drawLine(gold, Offset(size.width, size.height - arm), Offset(size.width, size.height), strokeWidth = 2.1f)
            drawLine(gold, Offset(size.width, size.height), Offset(size.width - arm, size.height), strokeWidth = 2.1f)
            drawLine(gold, Offset(arm, size.height), Offset(0f, size.height), strokeWidth = 2.1f)
            drawLine(gold, Offset(0f, size.height), Offset(0f, size.height - arm), strokeWidth = 2.1f)
        }
    }
    var `lambda$850019207`: @Composable () -> Unit = {
        Rotate90Icon(gold)
    }
    var `lambda$-443892802`: @Composable () -> Unit = {
        CloseIcon(parchment)
    }
}
