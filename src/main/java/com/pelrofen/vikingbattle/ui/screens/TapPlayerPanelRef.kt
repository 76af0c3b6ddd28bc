package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards a tapped Cell to tapPlayerBoard. A receiver that is not a BattleViewModel fails only
 * when invoked.
 */
private class TapPlayerPanelRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, BattleViewModel::class.java, "tapPlayerBoard", "tapPlayerBoard(Lcom/pelrofen/vikingbattle/domain/model/Cell;)V", 0),
    (Cell) -> Unit {
    override fun invoke(p1: Cell) {
        (receiver as BattleViewModel).tapPlayerBoard(p1)
    }
}
