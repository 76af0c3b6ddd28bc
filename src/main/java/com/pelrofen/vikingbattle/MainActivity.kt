/*
 * Hosts the whole Compose UI in one activity, drawn edge to edge inside the app theme, and feeds
 * it the sound manager through a composition local after applying the stored player's sound
 * settings to it.
 */
package com.pelrofen.vikingbattle

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelrofen.vikingbattle.audio.LocalGameSounds
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.ui.navigation.VikingNavHost
import com.pelrofen.vikingbattle.ui.theme.VikingBattleTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            VikingBattleTheme {
                val app = application as VikingBattleApplication
                // Until the repository emits, a default PlayerProgress stands in, so the sound
                // flags start from its defaults; collection pauses while the lifecycle is below
                // started.
                val progress by app.container.progressRepository.progress
                    .collectAsStateWithLifecycle(initialValue = PlayerProgress())

                // Keyed on the flag, so it reruns only when that value changes.
                LaunchedEffect(progress.soundEnabled) {
                    app.container.soundManager.soundEnabled = progress.soundEnabled
                }
                LaunchedEffect(progress.hitSoundsEnabled) {
                    app.container.soundManager.hitSoundsEnabled = progress.hitSoundsEnabled
                }
                // The Unit key runs the sync once while this composition lives.
                LaunchedEffect(Unit) {
                    app.container.progressRepository.syncAchievements()
                }

                CompositionLocalProvider(LocalGameSounds provides app.container.soundManager) {
                    VikingApp()
                }
            }
        }
    }
}

/**
 * The root of the UI: the navigation graph that holds every screen.
 */
@Composable
fun VikingApp() {
    VikingNavHost()
}
