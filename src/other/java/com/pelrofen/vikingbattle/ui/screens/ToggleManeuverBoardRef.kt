/*
 * Bound reference that calls toggleManeuver on its BattleViewModel each time it is invoked.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleManeuverBoardRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, BattleViewModel::class.java, "toggleManeuver", "toggleManeuver()V", 0),
    () -> Unit {
    /**
     * It keeps no state, so each call reaches the view model.
     */
    override fun invoke() {
        (receiver as BattleViewModel).toggleManeuver()
    }
}
