/*
 * Pairs a target id with the cell being attacked.
 */
package com.pelrofen.vikingbattle.multiplayer

import com.pelrofen.vikingbattle.domain.model.Cell

data class AttackMessage(
    val targetId: Int,
    val cell: Cell
)
