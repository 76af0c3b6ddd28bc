/*
 * Wraps a RewardedAbilityAdManager as a () -> Unit that calls its preload method.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ads.RewardedAbilityAdManager
import kotlin.jvm.internal.FunctionReferenceImpl

private class PreloadBoardAdRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, RewardedAbilityAdManager::class.java, "preload", "preload()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as RewardedAbilityAdManager).preload()
    }
}
