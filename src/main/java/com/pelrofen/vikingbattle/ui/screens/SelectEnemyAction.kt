/*
 * Function object that passes the given enemyId to viewModel.selectEnemy without checking it.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class SelectEnemyAction(
    private val viewModel: BattleViewModel,
) : (Int) -> Unit {
    override fun invoke(enemyId: Int) = viewModel.selectEnemy(enemyId)
}
