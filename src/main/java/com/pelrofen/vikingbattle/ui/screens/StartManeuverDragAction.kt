/*
 * Packages the start of a ship maneuver drag as a (Cell) -> Unit callback that passes the touched
 * cell to startManeuverDrag as pointer. It holds every piece of maneuver state the helper may read
 * or change: the selected ship id, the draft anchor, quarter turns, grab offset, drag cell, the
 * current maneuver bounds and the drag point, plus the battle snapshot.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.Cell

internal class StartManeuverDragAction(
    private val maneuverShipIdDelegate: MutableState<Int?>,
    private val stateDelegate: State<BattleSnapshot>,
    private val maneuverDraftAnchorDelegate: MutableState<Cell?>,
    private val maneuverQuarterTurnsDelegate: MutableState<Int>,
    private val maneuverGrabOffsetDelegate: MutableState<Cell?>,
    private val maneuverDragCellDelegate: MutableState<Cell?>,
    private val currentManeuverBoundsDelegate: State<Rect?>,
    private val maneuverDragPointDelegate: MutableState<Offset?>
) : (Cell) -> Unit {
    /**
     * Only the holders are handed over; the snapshot and bounds are read-only State, so the helper
     * cannot replace them, while the other six are MutableState it may set.
     */
    override fun invoke(cell: Cell) {
        startManeuverDrag(
            shipId = maneuverShipIdDelegate,
            state = stateDelegate,
            anchor = maneuverDraftAnchorDelegate,
            quarterTurns = maneuverQuarterTurnsDelegate,
            grabOffset = maneuverGrabOffsetDelegate,
            dragCell = maneuverDragCellDelegate,
            bounds = currentManeuverBoundsDelegate,
            dragPoint = maneuverDragPointDelegate,
            pointer = cell
        )
    }
}
