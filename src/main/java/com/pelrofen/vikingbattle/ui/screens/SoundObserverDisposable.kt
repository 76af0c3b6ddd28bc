package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.pelrofen.vikingbattle.audio.GameSoundManager

/** Removes the lifecycle observer and stops the battle music when the effect is disposed. */
class SoundObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val sounds: GameSoundManager?
) : DisposableEffectResult {
    /**
     * The observer is removed first, so no later lifecycle event reaches it. A null sounds still
     * removes the observer.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        sounds?.stopBattleMusic()
    }
}
