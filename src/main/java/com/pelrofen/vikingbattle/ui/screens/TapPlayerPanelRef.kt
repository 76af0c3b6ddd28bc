package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards a tapped Cell to tapPlayerBoard. A receiver that is not a BattleViewModel fails only
 * when invoked.
 */
// The Java base class types its result as Any?; invoke returns Unit, as the function type says.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class TapPlayerPanelRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, BattleViewModel::class.java, "tapPlayerBoard", "tapPlayerBoard(Lcom/pelrofen/vikingbattle/domain/model/Cell;)V", 0),
    (Cell) -> Unit {
    override fun invoke(cell: Cell) {
        (receiver as BattleViewModel).tapPlayerBoard(cell)
    }
}
