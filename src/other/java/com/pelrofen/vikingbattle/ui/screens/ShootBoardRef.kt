/*
 * Calls shoot with each Cell it receives, on the bound BattleViewModel.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShootBoardRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, BattleViewModel::class.java, "shoot", "shoot(Lcom/pelrofen/vikingbattle/domain/model/Cell;)V", 0),
    (Cell) -> Unit {
    override fun invoke(cell: Cell) {
        (receiver as BattleViewModel).shoot(cell)
    }
}
