package com.pelrofen.vikingbattle.domain.model

/** Боевые способности. */
enum class BattleAbility { DRAGONS, BATS, MANEUVER, TRIDENT, SHIELD, HORN }
