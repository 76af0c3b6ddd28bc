/*
 * Function object passing enemyId to viewModel.selectEnemy, the same forwarding
 * SelectEnemyAction performs.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class SelectEnemyHandler(
    private val viewModel: BattleViewModel,
) : (Int) -> Unit {
    override fun invoke(enemyId: Int) = viewModel.selectEnemy(enemyId)
}
