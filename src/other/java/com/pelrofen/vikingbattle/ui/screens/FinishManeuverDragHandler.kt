/*
 * Adapts finishManeuverDrag to a (Cell) -> Unit; the cell passed in is handed on as releaseCell.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.pelrofen.vikingbattle.domain.model.Cell

/**
 * All five bound holders are writable, and the helper receives no battle snapshot, bounds or
 * quarter-turn count, only the maneuver holders and the release cell.
 */
internal class FinishManeuverDragHandler(
    private val maneuverShipId: MutableState<Int?>,
    private val maneuverGrabOffset: MutableState<Cell?>,
    private val maneuverDraftAnchor: MutableState<Cell?>,
    private val maneuverDragCell: MutableState<Cell?>,
    private val maneuverDragPoint: MutableState<Offset?>,
) : (Cell) -> Unit {
    override fun invoke(releaseCell: Cell) = finishManeuverDrag(
        maneuverShipId = maneuverShipId,
        maneuverGrabOffset = maneuverGrabOffset,
        maneuverDraftAnchor = maneuverDraftAnchor,
        maneuverDragCell = maneuverDragCell,
        maneuverDragPoint = maneuverDragPoint,
        releaseCell = releaseCell,
    )
}
