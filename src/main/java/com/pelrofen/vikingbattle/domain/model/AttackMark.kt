package com.pelrofen.vikingbattle.domain.model

/** Отметка атаки по клетке. */
data class AttackMark(val cell: Cell, val kind: AttackKind)
