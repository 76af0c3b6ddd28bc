/*
 * Bound () -> Unit that forwards every call to useBats on the receiver.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class UseBatsPanelRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, BattleViewModel::class.java, "useBats", "useBats()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as BattleViewModel).useBats()
    }
}
