/*
 * Turns a BattleViewModel into a () -> Unit that calls cancelManeuver on it.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class CancelManeuverBoardRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, BattleViewModel::class.java, "cancelManeuver", "cancelManeuver()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as BattleViewModel).cancelManeuver()
    }
}
