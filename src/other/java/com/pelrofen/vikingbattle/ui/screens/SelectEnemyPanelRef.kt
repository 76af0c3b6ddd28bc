/*
 * Forwards an enemy id to selectEnemy on the receiver given at construction.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectEnemyPanelRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, BattleViewModel::class.java, "selectEnemy", "selectEnemy(I)V", 0),
    (Int) -> Unit {
    /**
     * The id is passed through unchanged, with no check here.
     */
    override fun invoke(enemyId: Int) {
        (receiver as BattleViewModel).selectEnemy(enemyId)
    }
}
