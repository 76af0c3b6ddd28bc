/*
 * Bound reference to BattleViewModel.cancelTrident, usable wherever a () -> Unit callback is
 * expected.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class CancelTridentRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, BattleViewModel::class.java, "cancelTrident", "cancelTrident()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as BattleViewModel).cancelTrident()
    }
}
