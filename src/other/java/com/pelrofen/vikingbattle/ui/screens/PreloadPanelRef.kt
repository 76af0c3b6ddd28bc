/*
 * Invoking it calls preload on the bound RewardedAbilityAdManager, and any other receiver fails at
 * the cast.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ads.RewardedAbilityAdManager
import kotlin.jvm.internal.FunctionReferenceImpl

private class PreloadPanelRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, RewardedAbilityAdManager::class.java, "preload", "preload()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as RewardedAbilityAdManager).preload()
    }
}
