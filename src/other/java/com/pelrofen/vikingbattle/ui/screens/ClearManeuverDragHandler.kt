/*
 * Adapts clearManeuverDrag to a no-argument function over five writable maneuver holders: drag
 * cell, drag point, grab offset, draft anchor and ship id.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.pelrofen.vikingbattle.domain.model.Cell

/**
 * It receives no cell and leaves maneuverQuarterTurns, which the start step also takes, out of its
 * arguments.
 */
internal class ClearManeuverDragHandler(
    private val maneuverDragCell: MutableState<Cell?>,
    private val maneuverDragPoint: MutableState<Offset?>,
    private val maneuverGrabOffset: MutableState<Cell?>,
    private val maneuverDraftAnchor: MutableState<Cell?>,
    private val maneuverShipId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() = clearManeuverDrag(
        maneuverDragCell = maneuverDragCell,
        maneuverDragPoint = maneuverDragPoint,
        maneuverGrabOffset = maneuverGrabOffset,
        maneuverDraftAnchor = maneuverDraftAnchor,
        maneuverShipId = maneuverShipId,
    )
}
