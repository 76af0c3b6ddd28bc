/*
 * Adapts startManeuverDrag to a (Cell) -> Unit by binding eight maneuver and battle state holders,
 * so a caller supplies only the cell. The holders are stored rather than their values, so each
 * call sees current values, and writes made through the MutableState ones are seen by anything
 * else holding the same objects.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.Cell

/**
 * state and currentManeuverBounds are read-only State, so only the other six holders can be
 * changed through this object.
 */
internal class StartManeuverDragHandler(
    private val maneuverShipId: MutableState<Int?>,
    private val state: State<BattleSnapshot>,
    private val maneuverDraftAnchor: MutableState<Cell?>,
    private val maneuverQuarterTurns: MutableState<Int>,
    private val maneuverGrabOffset: MutableState<Cell?>,
    private val maneuverDragCell: MutableState<Cell?>,
    private val currentManeuverBounds: State<Rect?>,
    private val maneuverDragPoint: MutableState<Offset?>,
) : (Cell) -> Unit {
    override fun invoke(cell: Cell) = startManeuverDrag(
        maneuverShipId = maneuverShipId,
        state = state,
        maneuverDraftAnchor = maneuverDraftAnchor,
        maneuverQuarterTurns = maneuverQuarterTurns,
        maneuverGrabOffset = maneuverGrabOffset,
        maneuverDragCell = maneuverDragCell,
        currentManeuverBounds = currentManeuverBounds,
        maneuverDragPoint = maneuverDragPoint,
        cell = cell,
    )
}
