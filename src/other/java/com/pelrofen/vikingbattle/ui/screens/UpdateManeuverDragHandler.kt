/*
 * Adapts updateManeuverDrag to a (Cell) -> Unit, binding the drag point, grab offset and drag cell
 * as writable state and the battle snapshot and maneuver bounds as read-only state.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.Cell

/**
 * Unlike the start step, it takes neither the ship id, the draft anchor nor the quarter-turn
 * count.
 */
internal class UpdateManeuverDragHandler(
    private val maneuverDragPoint: MutableState<Offset?>,
    private val currentManeuverBounds: State<Rect?>,
    private val state: State<BattleSnapshot>,
    private val maneuverGrabOffset: MutableState<Cell?>,
    private val maneuverDragCell: MutableState<Cell?>,
) : (Cell) -> Unit {
    override fun invoke(cell: Cell) = updateManeuverDrag(
        maneuverDragPoint = maneuverDragPoint,
        currentManeuverBounds = currentManeuverBounds,
        state = state,
        maneuverGrabOffset = maneuverGrabOffset,
        maneuverDragCell = maneuverDragCell,
        cell = cell,
    )
}
