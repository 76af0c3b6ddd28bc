/*
 * A no-argument callback that gives discardManeuverDraft all six maneuver draft holders, including
 * quarter turns, but neither the view model nor the snapshot.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.pelrofen.vikingbattle.domain.model.Cell

internal class DiscardManeuverDraftAction(
    private val maneuverDragCellDelegate: MutableState<Cell?>,
    private val maneuverDragPointDelegate: MutableState<Offset?>,
    private val maneuverGrabOffsetDelegate: MutableState<Cell?>,
    private val maneuverDraftAnchorDelegate: MutableState<Cell?>,
    private val maneuverShipIdDelegate: MutableState<Int?>,
    private val maneuverQuarterTurnsDelegate: MutableState<Int>
) : () -> Unit {
    /**
     * Because nothing that reaches the view model is passed, discarding cannot change the battle
     * itself; it can only change the draft holders.
     */
    override fun invoke() {
        discardManeuverDraft(
            dragCell = maneuverDragCellDelegate,
            dragPoint = maneuverDragPointDelegate,
            grabOffset = maneuverGrabOffsetDelegate,
            anchor = maneuverDraftAnchorDelegate,
            shipId = maneuverShipIdDelegate,
            quarterTurns = maneuverQuarterTurnsDelegate
        )
    }
}
