package com.pelrofen.vikingbattle.domain.model

/**
 * Глобальные отладочные флаги игры.
 */
object GameDebugFlags {

    /**
     * Shared mutable switches, all off by default, that any code may toggle at runtime.
     */
    var unlockCampaigns = false
    var unlockArsenal = false
    var unlockAdditionalWeapons = false

    /**
     * Если true - все корабли противника показываются на поле
     */
    var revealEnemyShips = false
}
