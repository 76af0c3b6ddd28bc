/*
 * A no-argument callback that hands the drag cell, drag point, grab offset, anchor and ship id
 * holders to clearManeuverDrag.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.pelrofen.vikingbattle.domain.model.Cell

internal class ClearManeuverDragAction(
    private val maneuverDragCellDelegate: MutableState<Cell?>,
    private val maneuverDragPointDelegate: MutableState<Offset?>,
    private val maneuverGrabOffsetDelegate: MutableState<Cell?>,
    private val maneuverDraftAnchorDelegate: MutableState<Cell?>,
    private val maneuverShipIdDelegate: MutableState<Int?>
) : () -> Unit {
    /**
     * Quarter turns is not among them, so this call cannot touch it, unlike the discard action,
     * which also receives that holder.
     */
    override fun invoke() {
        clearManeuverDrag(
            dragCell = maneuverDragCellDelegate,
            dragPoint = maneuverDragPointDelegate,
            grabOffset = maneuverGrabOffsetDelegate,
            anchor = maneuverDraftAnchorDelegate,
            shipId = maneuverShipIdDelegate
        )
    }
}
