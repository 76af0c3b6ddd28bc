/*
 * Wraps the end of a maneuver drag as a (Cell) -> Unit callback for finishManeuverDrag, passing
 * the release cell with the ship id, grab offset, anchor, drag cell and drag point holders.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.pelrofen.vikingbattle.domain.model.Cell

internal class FinishManeuverDragAction(
    private val maneuverShipIdDelegate: MutableState<Int?>,
    private val maneuverGrabOffsetDelegate: MutableState<Cell?>,
    private val maneuverDraftAnchorDelegate: MutableState<Cell?>,
    private val maneuverDragCellDelegate: MutableState<Cell?>,
    private val maneuverDragPointDelegate: MutableState<Offset?>
) : (Cell) -> Unit {
    /**
     * No snapshot or bounds are passed, so the helper works only from the draft state in these
     * holders, not from the battle snapshot.
     */
    override fun invoke(cell: Cell) {
        finishManeuverDrag(
            shipId = maneuverShipIdDelegate,
            grabOffset = maneuverGrabOffsetDelegate,
            anchor = maneuverDraftAnchorDelegate,
            dragCell = maneuverDragCellDelegate,
            dragPoint = maneuverDragPointDelegate,
            cell = cell
        )
    }
}
