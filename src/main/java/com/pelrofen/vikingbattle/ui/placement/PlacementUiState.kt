/*
 * Immutable snapshot of the ship-placement screen; the derived values below rescan ships on every
 * read, so they always match the list.
 */
package com.pelrofen.vikingbattle.ui.placement

import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.domain.model.Terrain

data class PlacementUiState(
    val config: GameConfig,
    val terrain: Map<Cell, Terrain>,
    val ships: List<DeploymentShip>,
    val selectedShipId: Int?,
    val moveMode: Boolean,
    val message: String
) {
    /**
     * Null when no ship id matches, including when nothing is selected; with duplicate ids the
     * first match wins.
     */
    val selectedShip: DeploymentShip?
        get() = ships.firstOrNull { it.id == selectedShipId }
    val placedCount: Int
        get() = ships.count { it.isPlaced }
    /**
     * True for an empty ship list, since all() holds vacuously.
     */
    val allPlaced: Boolean
        get() = ships.all { it.isPlaced }
}
