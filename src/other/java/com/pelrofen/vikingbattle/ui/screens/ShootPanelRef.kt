/*
 * A (Cell) -> Unit bound to one BattleViewModel, forwarding every Cell to shoot.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShootPanelRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, BattleViewModel::class.java, "shoot", "shoot(Lcom/pelrofen/vikingbattle/domain/model/Cell;)V", 0),
    (Cell) -> Unit {
    /**
     * The Cell reaches shoot unchanged, and the receiver cast is the only check.
     */
    override fun invoke(cell: Cell) {
        (receiver as BattleViewModel).shoot(cell)
    }
}
