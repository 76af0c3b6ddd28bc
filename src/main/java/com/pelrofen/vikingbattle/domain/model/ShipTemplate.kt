/*
 * Stores a ship's cells as offsets, and place adds the anchor to each one, so offset (0,1) at
 * anchor (3,4) becomes (3,5).
 */
package com.pelrofen.vikingbattle.domain.model

data class ShipTemplate(
    val name: String,
    val shape: ShipShape,
    val cells: Set<Cell>
) {
    fun place(anchor: Cell, id: Int): Ship = Ship(
        id = id,
        name = name,
        shape = shape,
        cells = cells.map { Cell(anchor.row + it.row, anchor.col + it.col) }.toSet()
    )
}
