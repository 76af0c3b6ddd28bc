/*
 * A no-argument callback that asks the rewarded-ability ad manager to preload; it holds no view
 * model.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ads.RewardedAbilityAdManager

internal class PreloadRewardedAbilityAction(
    private val adManager: RewardedAbilityAdManager
) : () -> Unit {
    override fun invoke() {
        adManager.preload()
    }
}
