/*
 * Forwards each no-argument call to armShield on the receiver passed at construction.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ArmShieldPanelRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, BattleViewModel::class.java, "armShield", "armShield()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as BattleViewModel).armShield()
    }
}
