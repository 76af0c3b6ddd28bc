package com.pelrofen.vikingbattle.domain.model

/** Заготовка боя: настройки, местность и корабли игрока. */
data class BattleDraft(
    val config: GameConfig,
    val terrain: Map<Cell, Terrain>,
    val playerShips: List<Ship>,
)
