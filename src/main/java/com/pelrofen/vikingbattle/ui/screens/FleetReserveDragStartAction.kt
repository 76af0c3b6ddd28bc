/*
 * Wraps a shared drag-start callback so that a drag on one reserve ship reports that ship's id
 * with the pointer offset.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.ui.geometry.Offset
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip

internal class FleetReserveDragStartAction(
    private val onShipDragStart: (Int, Offset) -> Unit,
    private val ship: DeploymentShip
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = onShipDragStart(ship.id, offset)

}
