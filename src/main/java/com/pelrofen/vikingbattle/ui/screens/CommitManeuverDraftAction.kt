/*
 * Sends a maneuver draft to the game through commitManeuverDraft as a no-argument callback. It
 * pairs the view model with the battle snapshot and every maneuver holder: ship id, anchor,
 * quarter turns, drag cell, drag point and grab offset.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.battle.BattleViewModel

internal class CommitManeuverDraftAction(
    private val viewModel: BattleViewModel,
    private val maneuverShipIdDelegate: MutableState<Int?>,
    private val maneuverDraftAnchorDelegate: MutableState<Cell?>,
    private val stateDelegate: State<BattleSnapshot>,
    private val maneuverQuarterTurnsDelegate: MutableState<Int>,
    private val maneuverDragCellDelegate: MutableState<Cell?>,
    private val maneuverDragPointDelegate: MutableState<Offset?>,
    private val maneuverGrabOffsetDelegate: MutableState<Cell?>
) : () -> Unit {
    /**
     * Among the maneuver drag and draft actions it alone takes the view model, so the others can
     * affect only the draft holders while this one can pass a maneuver on to the battle.
     */
    override fun invoke() {
        commitManeuverDraft(
            viewModel = viewModel,
            shipId = maneuverShipIdDelegate,
            anchor = maneuverDraftAnchorDelegate,
            state = stateDelegate,
            quarterTurns = maneuverQuarterTurnsDelegate,
            dragCell = maneuverDragCellDelegate,
            dragPoint = maneuverDragPointDelegate,
            grabOffset = maneuverGrabOffsetDelegate
        )
    }
}
