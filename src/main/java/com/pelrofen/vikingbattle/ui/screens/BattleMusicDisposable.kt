/*
 * Cleans up a battle screen's Compose effect on disposal by detaching its lifecycle observer and
 * stopping the battle music.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.pelrofen.vikingbattle.audio.GameSoundManager

private class BattleMusicDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val sounds: GameSoundManager?
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Skipped when no sound manager was supplied, though the observer removal above still
        // runs.
        sounds?.stopBattleMusic()
    }
}
