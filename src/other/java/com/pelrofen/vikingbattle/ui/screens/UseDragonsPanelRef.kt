/*
 * Calls useDragons on the BattleViewModel it was built with whenever it is invoked without
 * arguments.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class UseDragonsPanelRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, BattleViewModel::class.java, "useDragons", "useDragons()V", 0),
    () -> Unit {
    /**
     * Each call re-casts the receiver and fails if it isn't a BattleViewModel.
     */
    override fun invoke() {
        (receiver as BattleViewModel).useDragons()
    }
}
