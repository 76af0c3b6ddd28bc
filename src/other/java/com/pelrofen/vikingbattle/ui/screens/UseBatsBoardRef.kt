/*
 * Wraps a BattleViewModel so that invoking this no-argument function calls its useBats.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class UseBatsBoardRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, BattleViewModel::class.java, "useBats", "useBats()V", 0),
    () -> Unit {
    /**
     * Throws ClassCastException for a receiver of the wrong type.
     */
    override fun invoke() {
        (receiver as BattleViewModel).useBats()
    }
}
