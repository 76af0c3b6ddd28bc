/*
 * Bound reference to BattleViewModel.armShield, exposed as a () -> Unit that forwards each call to
 * the receiver.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ArmShieldBoardRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, BattleViewModel::class.java, "armShield", "armShield()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as BattleViewModel).armShield()
    }
}
