/*
 * Pairs a ship id with a flag saying whether it left the board.
 */
package com.pelrofen.vikingbattle.domain.engine

data class RotationOutcome(val shipId: Int, val removedFromBoard: Boolean)
