/*
 * Releases the rewarded-ability ad manager when the battle screen's Compose effect is disposed,
 * tying its release to the effect leaving composition.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pelrofen.vikingbattle.ads.RewardedAbilityAdManager

private class BattleAdDisposable(
    private val rewardedAdManager: RewardedAbilityAdManager
) : DisposableEffectResult {
    override fun dispose() {
        rewardedAdManager.release()
    }
}
