package com.pelrofen.vikingbattle.domain.model

/** Итог одной атаки. */
enum class AttackKind { MISS, HIT, DRAGON, SHIELD }
