/*
 * Lists three placement failure kinds: out of bounds, terrain, overlapping ship.
 */
package com.pelrofen.vikingbattle.domain.engine

enum class PlacementError { OUT_OF_BOUNDS, BLOCKED_BY_TERRAIN, OVERLAPS_SHIP }
