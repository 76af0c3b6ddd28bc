/*
 * Cleanup for a Compose DisposableEffect, using the lifecycle owner, observer, vibrating flag and
 * nullable vibrator captured when the effect was set up.
 */
package com.pelrofen.vikingbattle.ui.screens

import android.os.Vibrator
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

private class PvpBattleContentOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val vibrating: Ref.BooleanRef,
    private val vibrator: Vibrator?
) : DisposableEffectResult {
    // Stops observing the lifecycle and ends any running vibration pulse.
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The Ref.BooleanRef holder itself is passed, not a copy, so stopTurnPulse reads and can
        // change the live flag.
        stopTurnPulse(vibrating, vibrator)
    }
}
