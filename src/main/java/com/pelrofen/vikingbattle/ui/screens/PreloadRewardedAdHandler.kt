/*
 * Function object calling adManager.preload each time it is invoked, keeping no state.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ads.RewardedAbilityAdManager

internal class PreloadRewardedAdHandler(
    private val adManager: RewardedAbilityAdManager,
) : () -> Unit {
    override fun invoke() = adManager.preload()
}
