/*
 * Bound reference to BattleViewModel.useDragons, typed as a no-argument callback.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class UseDragonsBoardRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, BattleViewModel::class.java, "useDragons", "useDragons()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as BattleViewModel).useDragons()
    }
}
