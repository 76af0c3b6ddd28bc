/*
 * Exposes BattleViewModel.toggleManeuver as a () -> Unit bound at construction.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleManeuverPanelRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, BattleViewModel::class.java, "toggleManeuver", "toggleManeuver()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as BattleViewModel).toggleManeuver()
    }
}
