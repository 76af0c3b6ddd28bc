/*
 * Wraps a shared selection callback so that clicking one reserve ship reports that ship's id.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.engine.DeploymentShip

internal class FleetReserveSelectAction(
    private val onSelect: (Int) -> Unit,
    private val ship: DeploymentShip
) : () -> Unit {
    override fun invoke() = onSelect(ship.id)

}
