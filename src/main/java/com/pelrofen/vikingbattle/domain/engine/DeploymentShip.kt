/*
 * Describes one ship during deployment as offsets from an origin plus an optional anchor that
 * marks it as placed.
 */
package com.pelrofen.vikingbattle.domain.engine

import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.ShipShape

data class DeploymentShip(
    val id: Int,
    val name: String,
    val shape: ShipShape,
    val normalizedCells: Set<Cell>,
    val anchor: Cell? = null,
) {
    val isPlaced: Boolean
        get() = anchor != null

    val length: Int
        get() = normalizedCells.size

    val cells: Set<Cell>
        get() {
            val activeAnchor = anchor ?: return emptySet()
            // Each offset is added to the anchor, e.g. anchor (3,4) and offset (0,2) give cell
            // (3,6); a ship with no anchor has no cells.
            return normalizedCells.mapTo(mutableSetOf()) {
                Cell(activeAnchor.row + it.row, activeAnchor.col + it.col)
            }
        }
}
