/*
 * Holds an immutable view of one battle's state: the player's fleet and attacks, the enemy fleets,
 * the turn phase, messages and weapon charges and modes. Campaign fields have defaults, so a plain
 * battle can leave them out. The derived properties below are recomputed from the lists on each
 * access rather than stored.
 */
package com.pelrofen.vikingbattle.domain.model

data class BattleSnapshot(
    val config: GameConfig,
    val terrain: Map<Cell, Terrain>,
    val playerShips: List<ShipSnapshot>,
    val playerAttacks: Map<Cell, AttackKind>,
    val enemies: List<EnemySnapshot>,
    val selectedEnemyId: Int,
    val round: Int,
    val phase: BattlePhase,
    val message: String,
    val log: List<String>,
    val dragonCharges: Int,
    val batCharges: Int,
    val maneuverCharges: Int,
    val batsActive: Boolean,
    val maneuverAvailable: Boolean,
    val maneuverMode: Boolean,
    val selectedShipId: Int?,
    val highlightedCells: Set<Cell>,
    val highlightKind: HighlightKind,
    val lastEnemyAttackCells: Set<Cell>,
    val activeMechanic: CampaignMechanic? = null,
    val hazards: Map<Cell, CampaignHazard> = emptyMap(),
    val windDirection: WindDirection? = null,
    val arsenalUnlocked: Boolean = false,
    val additionalWeaponsUnlocked: Boolean = false,
    val tridentCharges: Int = 0,
    val shieldCharges: Int = 0,
    val hornCharges: Int = 0,
    val shieldArmed: Boolean = false,
    val hornReady: Boolean = false,
    val tridentMode: Boolean = false,
    val tridentHorizontal: Boolean = true
) {
    /**
     * Returns null when selectedEnemyId matches no enemy profile id; if several match, the first
     * in list order wins.
     */
    val selectedEnemy: EnemySnapshot?
        get() = enemies.firstOrNull { it.profile.id == selectedEnemyId }

    val playerShipsAlive: Int
        get() = playerShips.count { !it.isSunk }

    val playerShipsTotal: Int
        get() = playerShips.size

    /**
     * Sums remaining ships across all enemies, so enemies with 3 and 2 remaining give 5.
     */
    val enemyShipsAlive: Int
        get() = enemies.sumOf { it.remainingShips }

    val enemyShipsTotal: Int
        get() = enemies.sumOf { it.totalShips }

    /**
     * True only in PLAYER_TURN; every other phase counts as not the player's turn.
     */
    val isPlayerTurn: Boolean
        get() = phase == BattlePhase.PLAYER_TURN
}
