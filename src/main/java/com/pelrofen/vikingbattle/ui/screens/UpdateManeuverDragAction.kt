/*
 * Supplies the per-move step of a maneuver drag as a (Cell) -> Unit callback that forwards the
 * cell under the pointer to updateManeuverDrag. It passes the drag point, grab offset and drag
 * cell holders, which it may change, and reads the snapshot and maneuver bounds.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.Cell

internal class UpdateManeuverDragAction(
    private val maneuverDragPointDelegate: MutableState<Offset?>,
    private val currentManeuverBoundsDelegate: State<Rect?>,
    private val stateDelegate: State<BattleSnapshot>,
    private val maneuverGrabOffsetDelegate: MutableState<Cell?>,
    private val maneuverDragCellDelegate: MutableState<Cell?>
) : (Cell) -> Unit {
    /**
     * Unlike the start action it passes no ship id, anchor or quarter turns, so this step cannot
     * change those.
     */
    override fun invoke(cell: Cell) {
        updateManeuverDrag(
            dragPoint = maneuverDragPointDelegate,
            bounds = currentManeuverBoundsDelegate,
            state = stateDelegate,
            grabOffset = maneuverGrabOffsetDelegate,
            dragCell = maneuverDragCellDelegate,
            cell = cell
        )
    }
}
