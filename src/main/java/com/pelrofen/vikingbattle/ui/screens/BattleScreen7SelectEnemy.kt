/*
 * Function object that passes the given shipId to viewModel.selectEnemy without checking it.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class BattleScreen7SelectEnemy(
    private val viewModel: BattleViewModel,
) : (Int) -> Unit {
    override fun invoke(shipId: Int) = viewModel.selectEnemy(shipId)
}
