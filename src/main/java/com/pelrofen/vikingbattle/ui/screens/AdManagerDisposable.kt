/*
 * Lets a Compose disposable effect release the rewarded ad manager when that effect is disposed.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pelrofen.vikingbattle.ads.RewardedAbilityAdManager

class AdManagerDisposable(
    private val rewardedAdManager: RewardedAbilityAdManager
) : DisposableEffectResult {
    override fun dispose() = rewardedAdManager.release()
}
