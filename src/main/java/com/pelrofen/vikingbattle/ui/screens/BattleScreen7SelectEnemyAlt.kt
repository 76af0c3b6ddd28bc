/*
 * Function object passing shipId to viewModel.selectEnemy, the same forwarding
 * BattleScreen7SelectEnemy performs.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class BattleScreen7SelectEnemyAlt(
    private val viewModel: BattleViewModel,
) : (Int) -> Unit {
    override fun invoke(shipId: Int) = viewModel.selectEnemy(shipId)
}
