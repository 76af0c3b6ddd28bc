/*
 * Runs one naval battle: it holds the terrain, the player's fleet, one fleet per enemy profile
 * with its own shot map, ability charges, campaign hazards and a short message log. The caller
 * drives it in a fixed cycle: player actions during PLAYER_TURN return a PlayerActionResult, then
 * beginEnemyTurn, then botTurn for each id from activeEnemyIds, then endRound, which advances the
 * round, runs the active campaign mechanic and hands the turn back unless the battle is over.
 * Ships are immutable values, so every hit or move replaces the ship by id in its list. Every
 * outcome text goes through say, and snapshot copies the state for display.
 */
package com.pelrofen.vikingbattle.domain.engine

import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.BattleAbility
import com.pelrofen.vikingbattle.domain.model.BattlePhase
import com.pelrofen.vikingbattle.domain.model.BattleSnapshot
import com.pelrofen.vikingbattle.domain.model.BotCatalog
import com.pelrofen.vikingbattle.domain.model.CampaignHazard
import com.pelrofen.vikingbattle.domain.model.CampaignMechanic
import com.pelrofen.vikingbattle.domain.model.Campaigns
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.domain.model.EnemySnapshot
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.domain.model.HighlightKind
import com.pelrofen.vikingbattle.domain.model.Ship
import com.pelrofen.vikingbattle.domain.model.ShipSnapshot
import com.pelrofen.vikingbattle.domain.model.Terrain
import com.pelrofen.vikingbattle.domain.model.WindDirection
import kotlin.random.Random

/**
 * Charges of every ability once the arsenal or the additional weapons are unlocked.
 */
private const val ARSENAL_CHARGES = 3

/**
 * Legacy campaign mechanics.
 */
private val legacyMechanics: List<CampaignMechanic> = listOf(
    CampaignMechanic.MONSOON,
    CampaignMechanic.INK_CLOUDS,
    CampaignMechanic.SHARKS,
    CampaignMechanic.ICE_BLOCKADE,
    CampaignMechanic.LIVING_FOG,
    CampaignMechanic.ORC_RAGE,
    CampaignMechanic.GHOST_SHIP,
    CampaignMechanic.TIDE_HEART,
    CampaignMechanic.DRAGON_FIRE,
)

/**
 * When initialTerrain or initialPlayerShips is null, a map or fleet is generated from
 * config.boardSize and random. revealEnemyShips makes snapshot expose every enemy cell. Either
 * unlock flag enables the trident, shield and horn and raises every starting charge to
 * ARSENAL_CHARGES.
 */
class BattleGame(
    val config: GameConfig,
    private val random: Random = Random.Default,
    initialTerrain: Map<Cell, Terrain>? = null,
    initialPlayerShips: List<Ship>? = null,
    private val revealEnemyShips: Boolean = false,
    private val arsenalUnlocked: Boolean = false,
    private val additionalWeaponsUnlocked: Boolean = false,
) {
    // With no unlock, dragons, bats and maneuver start with 1 charge each. With either unlock they
    // start with 3.
    private val extrasUnlocked: Boolean = arsenalUnlocked || additionalWeaponsUnlocked
    private val baseCharges: Int = if (extrasUnlocked) ARSENAL_CHARGES else 1

    var round: Int = 1
        private set
    var phase: BattlePhase = BattlePhase.PLAYER_TURN
        private set
    var terrain: Map<Cell, Terrain> = initialTerrain ?: BattleMapGenerator.generate(config.boardSize, random)
        private set
    var playerShips: List<Ship> = initialPlayerShips ?: emptyList()
        private set
    // Shots fired at the player's board by all enemy fleets share this one map. Each bot therefore
    // skips cells another bot already marked, and maneuvers may never land on any marked cell.
    val playerAttacks: MutableMap<Cell, AttackKind> = mutableMapOf()
    var selectedEnemyId: Int = 0
        private set
    var dragonCharges: Int = baseCharges
        private set
    var batCharges: Int = baseCharges
        private set
    var maneuverCharges: Int = baseCharges
        private set
    // Kept equal to maneuverCharges > 0 after each move. restoreAbility sets both fields together.
    var maneuverAvailable: Boolean = true
        private set
    var tridentCharges: Int = if (extrasUnlocked) ARSENAL_CHARGES else 0
        private set
    var shieldCharges: Int = if (extrasUnlocked) ARSENAL_CHARGES else 0
        private set
    var hornCharges: Int = if (extrasUnlocked) ARSENAL_CHARGES else 0
        private set
    // Both are one-shot flags. The shield is cleared by the next enemy shot that would hit. The
    // horn is cleared by the player's next regular shot, whether it hits or misses.
    var shieldArmed: Boolean = false
        private set
    var hornReady: Boolean = false
        private set
    var tridentMode: Boolean = false
        private set
    var tridentHorizontal: Boolean = true
        private set
    var maneuverMode: Boolean = false
        private set
    var selectedShipId: Int? = null
        private set

    val batsActive: Boolean
        get() = batsRevealEnemyId != null
    // The enemy fleet id and ship id of the current echolocation reveal. They stay set until
    // expireBatReveal, and snapshot uses them to reveal that ship's cells.
    private var batsRevealEnemyId: Int? = null
    private var batsRevealedShipId: Int? = null

    private var highlightedCells: Set<Cell> = emptySet()
    private var lastEnemyAttackCells: Set<Cell> = emptySet()
    private var highlightKind: HighlightKind = HighlightKind.NONE

    // Fixed for the whole battle. activeMechanic equals it except under LEGACY, where a concrete
    // mechanic is picked at start and swapped every third round.
    private val campaignMechanic = config.campaignId?.let { Campaigns.byId(it)?.mechanic }
    private var activeMechanic: CampaignMechanic? = campaignMechanic
    private var windDirection: WindDirection? = null
    // Maps each ink-covered cell to the last round in which it still counts as a hazard.
    private val inkUntil = mutableMapOf<Cell, Int>()
    private var fogCells: Set<Cell> = emptySet()
    private var fireCells: Set<Cell> = emptySet()
    private var sharkCells: Set<Cell> = emptySet()
    // Holds the ids of player ships that have already produced an ink cloud, so each ship spawns
    // at most one.
    private val playerInkCloudShipIds = mutableSetOf<Int>()
    // Rebuilt only by updateHazards from the four sources. When sources overlap, fire wins over
    // fog, fog over sharks, and sharks over ink.
    private var hazards: Map<Cell, CampaignHazard> = emptyMap()
    private val enemies: MutableList<EnemyFleet>

    // Holds at most 12 messages (see say). lastMessage is the one placed in each result.
    private val log: ArrayDeque<String> = ArrayDeque()
    private var lastMessage: String = "Архипелаг ждёт первого выстрела."

    // Uses Kotlin's all, so an empty fleet list counts as defeated.
    val allEnemiesDefeated: Boolean get() = enemies.all { it.isDefeated }
    val playerDefeated: Boolean get() = playerShips.all { it.isSunk }

    init {
        // Player and enemy fleet sizes come as a pair derived from board size and opponent count.
        val (playerFleetSize, enemyFleetSize) = FleetFactory.fleetCounts(config.boardSize, config.opponentCount)
        // Also runs when an empty list was passed in, not only when it was null.
        if (playerShips.isEmpty()) {
            playerShips = FleetFactory.placeFleet(config.boardSize, terrain, playerFleetSize, random)
        }
        // Every fleet is placed on the shared terrain independently. Fleets may overlap each
        // other, since each has its own board.
        enemies = BotCatalog.forBattle(config, random).mapIndexed { index, profile ->
            // Each enemy fleet gets its own id range so ship ids stay unique across fleets.
            val idBase = (index + 1) * 100
            val ships = FleetFactory.placeFleet(config.boardSize, terrain, enemyFleetSize, random)
                .map { ship -> ship.copy(id = idBase + ship.id) }
            EnemyFleet(profile, ships)
        }.toMutableList()
        // first() throws if the catalog returns no profiles, so a battle needs at least one
        // opponent.
        selectedEnemyId = enemies.first().profile.id
        // Must run after enemies exist, because shark placement avoids cells occupied by any ship.
        initializeCampaignMechanic()
        say("Флот готов. Выберите клетку в водах ${enemies.first().profile.name}.")
    }

    // Checks the full enemy list, not enemy(), so a defeated fleet can still be selected for
    // viewing.
    fun selectEnemy(id: Int) {
        if (phase == BattlePhase.PLAYER_TURN && enemies.any { it.profile.id == id }) {
            selectedEnemyId = id
            highlightedCells = emptySet()
            highlightKind = HighlightKind.NONE
        }
    }

    // Ignored once maneuvers are used up or outside the player's turn. Toggling either way drops
    // any chosen ship.
    fun setManeuverMode(enabled: Boolean) {
        if (maneuverAvailable && phase == BattlePhase.PLAYER_TURN) {
            maneuverMode = enabled
            selectedShipId = null
        }
    }

    // The first non-sunk player ship covering the cell is chosen. Returns false without logging
    // when maneuver mode is off.
    fun selectManeuverShip(cell: Cell): Boolean {
        if (!maneuverMode || phase != BattlePhase.PLAYER_TURN) return false
        val ship = playerShips.firstOrNull { !it.isSunk && cell in it.cells } ?: return false
        selectedShipId = ship.id
        say("Корабль «${ship.name}» выбран. Укажите новый верхний левый угол.")
        return true
    }

    // Enabling the trident turns maneuver mode off, so only one targeting mode is active at a
    // time. No charge is spent until playerTridentStrike succeeds.
    fun setTridentMode(enabled: Boolean, horizontal: Boolean = true) {
        if (!extrasUnlocked || tridentCharges <= 0 || phase != BattlePhase.PLAYER_TURN) return
        tridentMode = enabled
        tridentHorizontal = horizontal
        if (enabled) {
            maneuverMode = false
            selectedShipId = null
            say("Трезубец глубин: выберите начало линии из трёх клеток.")
        }
    }

    fun cancelTridentMode() {
        tridentMode = false
    }

    // The charge is spent when the shield is armed, not when it absorbs a hit. Only one shield can
    // be armed at a time.
    fun armShield(): Boolean {
        if (!extrasUnlocked || shieldCharges <= 0 || shieldArmed || phase != BattlePhase.PLAYER_TURN) return false
        shieldCharges--
        shieldArmed = true
        say("Щит Валгаллы готов поглотить следующее попадание.")
        return true
    }

    // The charge is spent on arming. A later miss then keeps the turn (see playerShoot).
    fun armHorn(): Boolean {
        if (!extrasUnlocked || hornCharges <= 0 || hornReady || phase != BattlePhase.PLAYER_TURN) return false
        hornCharges--
        hornReady = true
        say("Рог Одина протрубит, если следующий выстрел уйдёт в молоко.")
        return true
    }

    // Checks run in order, and the first failure is logged and returned with consumesTurn false.
    // The target must be a water cell on the board, free of ink and fog. A shark cell uses up the
    // shot without hitting anything, and only after these checks does a repeat shot get rejected.
    fun playerShoot(enemyId: Int, cell: Cell): PlayerActionResult {
        if (phase != BattlePhase.PLAYER_TURN) return rejected("Сейчас ход противника.")
        val fleet = enemy(enemyId) ?: return rejected("Этот противник уже разбит.")
        if (!cell.isInside(config.boardSize)) return rejected("Клетка вне поля.")
        if (terrain[cell] != Terrain.WATER) return rejected("${terrain[cell]?.title ?: "Ландшафт"} блокирует выстрел.")
        if (hazards[cell] == CampaignHazard.INK) return rejected("Чернильное облако закрывает клетку.")
        if (hazards[cell] == CampaignHazard.FOG) return rejected("Живой туман не даёт прицелиться.")
        // Scaring a shark still costs the turn, even when the cell was already fired at; the miss
        // mark is only added if the cell has none. The shark disappears at once.
        if (hazards[cell] == CampaignHazard.SHARK) {
            sharkCells = sharkCells - cell
            if (!fleet.attacks.containsKey(cell)) {
                fleet.attacks[cell] = AttackKind.MISS
            }
            updateHazards()
            say("Акула отпугнута. Выстрел потрачен.")
            return PlayerActionResult(true, true, lastMessage, shot = true)
        }
        if (fleet.attacks.containsKey(cell)) return rejected("Здесь уже был выстрел.")

        selectedEnemyId = enemyId
        highlightedCells = setOf(cell)
        highlightKind = HighlightKind.ATTACK

        // Cells that were already fired at were rejected above, so a ship found here is one whose
        // cell has not yet been hit.
        val ship = fleet.ships.firstOrNull { cell in it.cells }
        if (ship == null) {
            fleet.attacks[cell] = AttackKind.MISS
            // With the horn ready, a miss keeps the turn (consumesTurn false) and the horn is used
            // up. Without it the miss ends the turn.
            val hadHorn = hornReady
            hornReady = false
            say(if (hadHorn) "Мимо, но Рог Одина сохраняет ход." else "Мимо. ${fleet.profile.name} усмехается.")
            return PlayerActionResult(true, consumesTurn = !hadHorn, message = lastMessage, hornSavedTurn = hadHorn, shot = true)
        }

        // A hit also uses up a readied horn, although the hit consumes the turn anyway.
        hornReady = false

        fleet.attacks[cell] = AttackKind.HIT
        // wasSunk guards against announcing a sinking twice. sunkNow is true only on the hit that
        // finishes the ship.
        val wasSunk = ship.isSunk
        val updated = ship.copy(hits = ship.hits + cell)
        fleet.ships = fleet.ships.map { if (it.id == updated.id) updated else it }
        val sunkNow = !wasSunk && updated.isSunk
        // The mechanic runs before the ink check: under ORC_RAGE it enrages the fleet, and under
        // GHOST_SHIP it may move the damaged ship elsewhere and clear its hit marks.
        val mechanicAvoided = applyEnemyHitMechanic(fleet, updated, sunkNow)
        maybeSpawnEnemyInkCloud(fleet, updated, cell, sunkNow)
        val sunk = if (sunkNow) listOf(SunkShip(updated.name, byDragon = false)) else emptyList()
        say(
            when {
                sunkNow -> "Корабль «${updated.name}» идёт ко дну!"
                mechanicAvoided -> "Попадание! Корабль-призрак растворился и переместился."
                else -> "Попадание по «${updated.name}»!"
            },
        )
        // Can switch the phase to VICTORY, so the caller should read phase before starting the
        // enemy turn.
        checkOutcome()
        return PlayerActionResult(true, consumesTurn = true, message = lastMessage, sunkShips = sunk, hit = true, ghostTeleported = mechanicAvoided, shot = true)
    }

    // The trident is checked before the phase, so its rejection message takes priority. Unlike a
    // regular shot, any hazard on the line blocks it, sharks included.
    fun playerTridentStrike(enemyId: Int, cell: Cell, horizontal: Boolean): PlayerActionResult {
        if (!extrasUnlocked || tridentCharges <= 0) return rejected("Трезубец недоступен.")
        if (phase != BattlePhase.PLAYER_TURN) return rejected("Сейчас ход противника.")
        val fleet = enemy(enemyId) ?: return rejected("Этот противник уже разбит.")
        if (!cell.isInside(config.boardSize)) return rejected("Клетка вне поля.")

        // The line start is clamped so that all three cells fit on the board. Example: on a
        // 10-board, horizontal, column 9 gives startCol 7, so the line covers columns 7 to 9 of
        // that row.
        val startRow = if (horizontal) cell.row else cell.row.coerceIn(0, config.boardSize - 3)
        val startCol = if (horizontal) cell.col.coerceIn(0, config.boardSize - 3) else cell.col
        val targets = (0..2).map { offset ->
            if (horizontal) Cell(startRow, startCol + offset) else Cell(startRow + offset, startCol)
        }
        // One bad cell rejects the whole line, and nothing is spent.
        if (targets.any { terrain[it] != Terrain.WATER || hazards[it] != null || fleet.attacks.containsKey(it) }) {
            return rejected("Линия трезубца упирается в препятствие или уже обстреляна.")
        }

        tridentCharges--
        tridentMode = false
        selectedEnemyId = enemyId
        highlightedCells = targets.toSet()
        highlightKind = HighlightKind.ATTACK

        var tridentHits = 0
        var mechanicAvoided = false
        val sunk = mutableListOf<SunkShip>()
        // Each of the three cells is resolved separately, so one strike can hit, and even sink,
        // several ships.
        targets.forEach { target ->
            val ship = fleet.ships.firstOrNull { target in it.cells }
            if (ship == null) {
                fleet.attacks[target] = AttackKind.MISS
            } else {
                fleet.attacks[target] = AttackKind.HIT
                tridentHits++
                val wasSunk = ship.isSunk
                val updated = ship.copy(hits = ship.hits + target)
                fleet.ships = fleet.ships.map { if (it.id == updated.id) updated else it }
                val sunkNow = !wasSunk && updated.isSunk
                if (applyEnemyHitMechanic(fleet, updated, sunkNow)) mechanicAvoided = true
                maybeSpawnEnemyInkCloud(fleet, updated, target, sunkNow)
                if (sunkNow) sunk += SunkShip(updated.name, byDragon = false)
            }
        }
        say(
            if (sunk.isEmpty()) {
                "Трезубец глубин пронзил три клетки."
            } else {
                "Трезубец потопил ${sunk.joinToString { "«${it.name}»" }}!"
            },
        )
        checkOutcome()
        return PlayerActionResult(
            true,
            consumesTurn = true,
            message = lastMessage,
            sunkShips = sunk,
            hit = tridentHits > 0,
            ghostTeleported = mechanicAvoided,
            trident = true,
            sunkByTrident = sunk.size,
            tridentHitCount = tridentHits,
        )
    }

    // Up to three random unshot water cells of one fleet are hit. Hazards are ignored, and fewer
    // than three are taken near the end. The dragons do not check extrasUnlocked.
    fun playerDragonStrike(enemyId: Int): PlayerActionResult {
        if (phase != BattlePhase.PLAYER_TURN) return rejected("Сейчас ход противника.")
        if (dragonCharges <= 0) return rejected("Драконы уже улетели.")
        val fleet = enemy(enemyId) ?: return rejected("Этот противник уже разбит.")
        val targets = allCells()
            .filter { terrain[it] == Terrain.WATER && !fleet.attacks.containsKey(it) }
            .shuffled(random)
            .take(3)
        if (targets.isEmpty()) return rejected("Для драконов не осталось целей.")

        dragonCharges--
        selectedEnemyId = enemyId
        highlightedCells = targets.toSet()
        highlightKind = HighlightKind.ATTACK

        var anyHit = false
        var mechanicAvoided = false
        // hits is aligned with targets by index, and sunkIndexes holds the indices in targets
        // whose bomb finished a ship, so the caller can animate each bomb.
        val hits = mutableListOf<Boolean>()
        val sunk = mutableListOf<SunkShip>()
        val sunkIndexes = mutableSetOf<Int>()

        targets.forEachIndexed { targetIndex, target ->
            val ship = fleet.ships.firstOrNull { target in it.cells }
            if (ship == null) {
                hits += false
                // Dragon misses are also marked DRAGON, unlike regular misses. dragonHitCells is
                // what tells hits apart in the snapshot.
                fleet.attacks[target] = AttackKind.DRAGON
            } else {
                hits += true
                fleet.dragonHitCells += target
                anyHit = true
                val wasSunk = ship.isSunk
                fleet.attacks[target] = AttackKind.DRAGON
                val updated = ship.copy(hits = ship.hits + target)
                fleet.ships = fleet.ships.map { if (it.id == updated.id) updated else it }
                val sunkNow = !wasSunk && updated.isSunk
                if (applyEnemyHitMechanic(fleet, updated, sunkNow)) mechanicAvoided = true
                maybeSpawnEnemyInkCloud(fleet, updated, target, sunkNow)
                if (sunkNow) {
                    sunk += SunkShip(updated.name, byDragon = true)
                    sunkIndexes += targetIndex
                }
            }
        }
        say(
            if (sunk.isEmpty()) {
                "Три дракона обрушили камни на ${fleet.profile.name}."
            } else {
                "Драконы уничтожили ${sunk.joinToString { "«${it.name}»" }}!"
            },
        )
        checkOutcome()
        return PlayerActionResult(
            true,
            consumesTurn = true,
            message = lastMessage,
            sunkShips = sunk,
            hit = anyHit,
            dragonBombHits = hits,
            dragonSinkingBombIndices = sunkIndexes,
            ghostTeleported = mechanicAvoided,
            dragons = true,
            sunkByDragon = sunk.size,
        )
    }

    // A random living ship of the chosen fleet is revealed. The reveal persists across turns until
    // expireBatReveal runs. A scan consumes the turn like a shot.
    fun playerBatScan(enemyId: Int): PlayerActionResult {
        if (phase != BattlePhase.PLAYER_TURN) return rejected("Сейчас ход противника.")
        if (batCharges <= 0) return rejected("Летучие мыши уже устали.")
        val fleet = enemy(enemyId) ?: return rejected("Этот противник уже разбит.")
        val ship = fleet.ships.filter { !it.isSunk }.randomOrNull(random)
            ?: return rejected("Эху не удалось найти живой корабль.")
        batCharges--
        batsRevealEnemyId = enemyId
        batsRevealedShipId = ship.id
        selectedEnemyId = enemyId
        highlightedCells = ship.cells
        highlightKind = HighlightKind.ECHO
        say("Эхолокация: обнаружен «${ship.name}» из флота ${fleet.profile.name}.")
        return PlayerActionResult(true, consumesTurn = true, message = lastMessage, bats = true)
    }

    // Only an ability whose count is at zero is refilled, and only to exactly one charge. Maneuver
    // is judged by maneuverAvailable. Trident, shield and horn also require an unlock. Returns
    // whether anything changed.
    fun restoreAbility(ability: BattleAbility): Boolean {
        if (phase != BattlePhase.PLAYER_TURN) return false
        val restored = when (ability) {
            BattleAbility.DRAGONS -> (dragonCharges == 0).also { if (it) dragonCharges = 1 }
            BattleAbility.BATS -> (batCharges == 0).also { if (it) batCharges = 1 }
            BattleAbility.MANEUVER -> (!maneuverAvailable).also {
                if (it) {
                    maneuverCharges = 1
                    maneuverAvailable = true
                }
            }
            BattleAbility.TRIDENT -> (extrasUnlocked && tridentCharges == 0).also {
                if (it) tridentCharges = 1
            }
            BattleAbility.SHIELD -> (extrasUnlocked && shieldCharges == 0).also {
                if (it) shieldCharges = 1
            }
            BattleAbility.HORN -> (extrasUnlocked && hornCharges == 0).also {
                if (it) hornCharges = 1
            }
        }
        if (restored) {
            say(
                when (ability) {
                    BattleAbility.DRAGONS -> "Драконы снова готовы к атаке."
                    BattleAbility.BATS -> "Летучие мыши вернулись."
                    BattleAbility.MANEUVER -> "Манёвр снова доступен."
                    BattleAbility.TRIDENT -> "Трезубец снова готов."
                    BattleAbility.SHIELD -> "Щит Валгаллы снова готов."
                    BattleAbility.HORN -> "Рог Одина снова готов."
                },
            )
        }
        return restored
    }

    // The highlight is cleared only if it still shows the echo, so a later attack highlight stays.
    fun expireBatReveal() {
        if (batsActive) {
            batsRevealEnemyId = null
            batsRevealedShipId = null
            if (highlightKind == HighlightKind.ECHO) {
                highlightedCells = emptySet()
                highlightKind = HighlightKind.NONE
            }
        }
    }

    /**
     * Turns the ship by quarterTurns, then puts the top-left of its cells at anchor.
     */
    fun movePlayerShip(shipId: Int, anchor: Cell, quarterTurns: Int = 0): PlayerActionResult {
        // Unlike the action methods above, a rejected maneuver here also depends on
        // maneuverAvailable. A successful move costs a charge and the turn.
        if (phase != BattlePhase.PLAYER_TURN || !maneuverAvailable) return rejected("Манёвр недоступен.")
        val ship = playerShips.firstOrNull { it.id == shipId } ?: return rejected("Корабль не найден.")
        val moved = ship.rotated(quarterTurns).moveTo(anchor)
        maneuverError(ship, moved)?.let { return rejected(it) }

        // Only the HIT and DRAGON marks on the ship's hit cells are removed from the player's
        // board, so those old positions no longer show as hits. Other marks stay.
        clearPlayerHitMarkers(ship)
        playerShips = playerShips.map { if (it.id == shipId) moved else it }
        maneuverCharges--
        maneuverAvailable = maneuverCharges > 0
        maneuverMode = false
        selectedShipId = null
        highlightedCells = emptySet()
        highlightKind = HighlightKind.NONE
        say("«${ship.name}» скрылся в тумане и занял новую позицию.")
        return PlayerActionResult(true, consumesTurn = true, message = lastMessage, shipMoved = true, maneuver = true)
    }

    // Same as canPlaceManeuverShip with no rotation.
    fun canMovePlayerShip(shipId: Int, anchor: Cell): Boolean = canPlaceManeuverShip(shipId, anchor, 0)

    /**
     * Makes movePlayerShip's checks without moving anything or writing to the log.
     */
    fun canPlaceManeuverShip(shipId: Int, anchor: Cell, quarterTurns: Int): Boolean {
        if (phase != BattlePhase.PLAYER_TURN || !maneuverAvailable) return false
        val ship = playerShips.firstOrNull { it.id == shipId } ?: return false
        return maneuverError(ship, ship.rotated(quarterTurns).moveTo(anchor)) == null
    }

    // Returns the first failing rule as a message, or null when the placement is legal. Every
    // moved cell must be on the board and water, and must not carry any enemy shot mark, misses
    // included. Other ships block the move, but the ship's own current cells do not, so a small
    // shift is allowed. An unchanged placement is refused last.
    private fun maneuverError(ship: Ship, moved: Ship): String? {
        if (moved.cells.any { !it.isInside(config.boardSize) }) return "Корабль не помещается в эти воды."
        if (moved.cells.any { terrain[it] != Terrain.WATER }) return "Ландшафт мешает манёвру."
        if (moved.cells.any { it in playerAttacks.keys }) return "Здесь уже отмечены выстрелы."
        val occupied = playerShips.filter { it.id != ship.id }
        if (moved.cells.any { cell -> occupied.any { cell in it.cells } }) return "Новые позиции заняты другим кораблём."
        if (moved.cells == ship.cells) return "Выберите другую позицию."
        return null
    }

    // Also accepted during PLAYER_TURN. Returns null once the player is defeated, or for an
    // unknown or beaten fleet. Each call first clears lastEnemyAttackCells, so after several bots
    // the field holds only the last bot's shots.
    fun botTurn(enemyId: Int): BotTurnResult? {
        if (phase != BattlePhase.PLAYER_TURN && phase != BattlePhase.ENEMY_TURN) return null
        if (playerDefeated) return null
        val fleet = enemy(enemyId) ?: return null

        lastEnemyAttackCells = emptySet()

        var dragons = false
        // HARD fleets only, once per fleet, from round 2, with probability 24/100 since
        // nextInt(100) yields 0..99.
        if (fleet.profile.difficulty == Difficulty.HARD && !fleet.dragonUsed && round >= 2 && random.nextInt(100) < 24) {
            fleet.dragonUsed = true
            // Each dragon picks an unshot cell of a living player ship, so it always hits and
            // ignores the shield. If none is left, that dragon does nothing. A sinking ends the
            // bot's turn at once, skipping its regular shots.
            repeat(2) {
                val target = playerShips
                    .filter { !it.isSunk }
                    .flatMap { it.cells }
                    .filterNot { it in playerAttacks }
                    .randomOrNull(random) ?: return@repeat
                // Cannot throw, because target was drawn from a ship's cells.
                val ship = playerShips.first { target in it.cells }
                val wasSunk = ship.isSunk
                playerAttacks[target] = AttackKind.DRAGON
                lastEnemyAttackCells = lastEnemyAttackCells + target
                val updated = ship.copy(hits = ship.hits + target)
                playerShips = playerShips.map { if (it.id == updated.id) updated else it }
                val sunkNow = !wasSunk && updated.isSunk
                maybeSpawnPlayerInkCloud(updated, target, sunkNow)
                if (sunkNow) {
                    say("Драконы ${fleet.profile.name} уничтожили «${updated.name}»!")
                    if (playerDefeated) {
                        phase = BattlePhase.DEFEAT
                    }
                    return BotTurnResult(
                        enemyId = enemyId,
                        message = lastMessage,
                        sunkShips = listOf(updated.name),
                        playerDefeated = playerDefeated,
                        dragonUsed = true,
                        hit = true,
                    )
                }
                dragons = true
            }
        }

        // An enraged fleet (ORC_RAGE) fires twice on this turn only, then calms down.
        val shots = if (fleet.enraged) 2 else 1
        fleet.enraged = false
        val sunkNames = mutableListOf<String>()
        var anyHit = false
        var shieldAbsorbed = false
        repeat(shots) {
            // Null means no legal cell is left. The turn ends early, keeping what earlier shots
            // achieved.
            val shot = executeBotShot(fleet) ?: return BotTurnResult(
                enemyId = enemyId,
                message = "У ${fleet.profile.name} закончились цели.",
                sunkShips = sunkNames,
                playerDefeated = playerDefeated,
                dragonUsed = dragons,
                hit = dragons || anyHit,
                shieldAbsorbed = shieldAbsorbed,
            )
            anyHit = anyHit || shot.hit
            shieldAbsorbed = shieldAbsorbed || shot.shieldAbsorbed
            sunkNames += shot.sunkNames
            if (shot.playerDefeated) {
                checkOutcome()
                return BotTurnResult(
                    enemyId = enemyId,
                    message = lastMessage,
                    sunkShips = sunkNames,
                    playerDefeated = true,
                    dragonUsed = dragons,
                    hit = dragons || anyHit,
                    shieldAbsorbed = shieldAbsorbed,
                )
            }
        }
        checkOutcome()
        return BotTurnResult(
            enemyId = enemyId,
            message = lastMessage,
            sunkShips = sunkNames,
            playerDefeated = playerDefeated,
            dragonUsed = dragons,
            hit = dragons || anyHit,
            shieldAbsorbed = shieldAbsorbed,
        )
    }

    // Only ink and fog cells are closed to bots. Shark and fire cells can still be targeted. The
    // chosen cell is recorded in lastEnemyAttackCells even on a miss.
    private fun executeBotShot(enemy: EnemyFleet): BotShotOutcome? {
        val restricted = hazards.filterValues { it == CampaignHazard.INK || it == CampaignHazard.FOG }.keys
        val shot = BotAI.chooseShot(config.boardSize, terrain, playerAttacks, enemy.profile.difficulty, random, restricted)
            ?: return null
        lastEnemyAttackCells = lastEnemyAttackCells + shot
        val ship = playerShips.firstOrNull { shot in it.cells }
        if (ship == null) {
            playerAttacks[shot] = AttackKind.MISS
            say("${enemy.profile.name} промахнулся.")
            return BotShotOutcome(hit = false, sunkNames = emptyList(), playerDefeated = false)
        }
        // The shield absorbs the first shot that would hit, whatever the ship. The SHIELD mark
        // keeps bots from firing at that cell again, while the ship stays undamaged. The outcome
        // still reports hit = true.
        if (shieldArmed) {
            shieldArmed = false
            playerAttacks[shot] = AttackKind.SHIELD
            say("Щит Валгаллы поглотил удар ${enemy.profile.name}.")
            return BotShotOutcome(hit = true, sunkNames = emptyList(), playerDefeated = false, shieldAbsorbed = true)
        }
        playerAttacks[shot] = AttackKind.HIT
        val wasSunk = ship.isSunk
        val updated = ship.copy(hits = ship.hits + shot)
        playerShips = playerShips.map { if (it.id == updated.id) updated else it }
        val sunkNow = !wasSunk && updated.isSunk
        maybeSpawnPlayerInkCloud(updated, shot, sunkNow)
        say(if (sunkNow) "${enemy.profile.name} уничтожил «${updated.name}»!" else "${enemy.profile.name} попал по «${updated.name}».")
        return BotShotOutcome(
            hit = true,
            sunkNames = if (sunkNow) listOf(updated.name) else emptyList(),
            playerDefeated = playerDefeated,
        )
    }

    fun activeEnemyIds(): List<Int> = enemies.filterNot { it.isDefeated }.map { it.profile.id }
    // Only the player's turn can start the enemy turn, and any pending trident targeting is
    // dropped.
    fun beginEnemyTurn() {
        if (phase == BattlePhase.PLAYER_TURN) {
            phase = BattlePhase.ENEMY_TURN
            lastEnemyAttackCells = emptySet()
            tridentMode = false
        }
    }

    // Returns null after victory or defeat. Otherwise the steps run in this order: burn the fire
    // zone from the earlier round, advance the round, expire ink, possibly swap the LEGACY
    // mechanic, run the active mechanic, drift an iceberg, pull a whirlpool ship, rebuild hazards
    // and check the outcome. Environmental damage can end the battle here.
    fun endRound(): String? {
        if (phase == BattlePhase.VICTORY || phase == BattlePhase.DEFEAT) return null
        val events = mutableListOf<String>()
        applyFireDamage()?.let(events::add)
        round++
        inkUntil.entries.removeIf { (_, expiresAt) -> expiresAt < round }
        // At rounds 3, 6, 9 and so on, every hazard is wiped and a different legacy mechanic is
        // drawn. Sharks and fog are not seeded on a swap; sharkTurn and moveFog create them in the
        // same call.
        if (campaignMechanic == CampaignMechanic.LEGACY && round % 3 == 0) {
            val previous = activeMechanic
            inkUntil.clear()
            fogCells = emptySet()
            fireCells = emptySet()
            sharkCells = emptySet()
            activateMechanic(legacyMechanics.filterNot { it == previous }.random(random), initializeHazards = false)
            events += "Трон Архипелага включает «${activeMechanic?.title}»."
        }
        when (activeMechanic) {
            CampaignMechanic.MONSOON -> monsoonTurn()?.let(events::add)
            CampaignMechanic.SHARKS -> sharkTurn()?.let(events::add)
            CampaignMechanic.ICE_BLOCKADE -> freezeWater()?.let(events::add)
            CampaignMechanic.LIVING_FOG -> {
                moveFog()
                events += "Живой туман сместился."
            }
            CampaignMechanic.TIDE_HEART -> tideMove()?.let(events::add)
            // A zone is marked only when none is pending. It burns at the start of the next
            // endRound, giving the player one turn to move away.
            CampaignMechanic.DRAGON_FIRE -> if (round % 3 == 0 && fireCells.isEmpty()) {
                fireCells = chooseFireZone()
                events += "Дракон отмечает огненную зону. Уходите из подсвеченных клеток!"
            }
            else -> Unit
        }
        // Icebergs and whirlpools act every round under any mechanic, including none.
        driftIceberg()?.let(events::add)
        whirlpoolMove()?.let(events::add)
        updateHazards()
        if (events.isNotEmpty()) say(events.joinToString(" "))
        checkOutcome()
        // The turn goes back to the player only if the battle goes on. Highlights are cleared
        // either way.
        if (phase != BattlePhase.VICTORY && phase != BattlePhase.DEFEAT) {
            phase = BattlePhase.PLAYER_TURN
            highlightedCells = emptySet()
            highlightKind = HighlightKind.NONE
        }
        return events.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    // One random iceberg moves one cell into a random neighbour that is water, has no ship of
    // either side and has no shot mark on any board. If no such cell exists, nothing moves.
    private fun driftIceberg(): String? {
        val icebergs = terrain.filterValues { it == Terrain.ICEBERG }.keys.toList()
        if (icebergs.isEmpty()) return null
        val current = icebergs.random(random)
        val next = current.neighbors(config.boardSize)
            .filter { terrain[it] == Terrain.WATER && !hasShipAt(it) && !isAttacked(it) }
            .randomOrNull(random)
            ?: return null
        terrain = terrain.toMutableMap().apply {
            this[current] = Terrain.WATER
            this[next] = Terrain.ICEBERG
        }
        return "Айсберг дрейфует с ${notation(current)} на ${notation(next)}."
    }

    // One whirlpool is chosen. Among undamaged, unsunk ships of either side that have a cell in
    // its neighbour set, one is drawn and pulled one step toward the whirlpool centre. Damaged
    // ships are never pulled.
    private fun whirlpoolMove(): String? {
        val whirlpools = terrain.filterValues { it == Terrain.WHIRLPOOL }.keys.toList()
        if (whirlpools.isEmpty()) return null
        val center = whirlpools.random(random)
        val field = center.neighbors(config.boardSize)
        val candidate = buildList {
            playerShips.filter { !it.isSunk && it.hits.isEmpty() && it.cells.any(field::contains) }
                .forEach { add(it to true) }
            enemies.flatMap { fleet ->
                fleet.ships
                    .filter { !it.isSunk && it.hits.isEmpty() && it.cells.any(field::contains) }
                    .map { it to false }
            }.forEach(::add)
        }.randomOrNull(random) ?: return null
        val (ship, isPlayer) = candidate
        // This is the integer average of the ship's cells. Example: cells (2,3),(2,4),(2,5) give
        // (2,4). A whirlpool at (4,4) gives direction (1,0), so the anchor moves from (2,3) to
        // (3,3).
        val currentCenter = Cell(
            row = ship.cells.sumOf { it.row } / ship.size,
            col = ship.cells.sumOf { it.col } / ship.size,
        )
        val direction = Cell(
            row = (center.row - currentCenter.row).coerceIn(-1, 1),
            col = (center.col - currentCenter.col).coerceIn(-1, 1),
        )
        if (direction.row == 0 && direction.col == 0) return null
        val anchor = Cell(ship.cells.minOf { it.row } + direction.row, ship.cells.minOf { it.col } + direction.col)
        val moved = ship.moveTo(anchor)
        // Every ship of both sides blocks the target cells, while only shot marks on the ship's
        // own board do.
        val occupiedByOthers = playerShips.filterNot { it.id == ship.id } +
            enemies.flatMap { it.ships }.filterNot { it.id == ship.id }
        val attackedCells = when {
            isPlayer -> playerAttacks.keys
            else -> enemies.firstOrNull { fleet -> fleet.ships.any { it.id == ship.id } }?.attacks?.keys.orEmpty()
        }
        if (moved.cells.any { !it.isInside(config.boardSize) || terrain[it] != Terrain.WATER }) return null
        if (moved.cells.any { cell -> occupiedByOthers.any { cell in it.cells } }) return null
        if (moved.cells.any { it in attackedCells }) return null

        if (isPlayer) {
            clearPlayerHitMarkers(ship)
            playerShips = playerShips.map { if (it.id == ship.id) moved else it }
            return "Водоворот утащил «${ship.name}» на соседнюю клетку."
        }
        val enemy = enemies.firstOrNull { fleet -> fleet.ships.any { it.id == ship.id } } ?: return null
        clearEnemyHitMarkers(enemy, ship)
        enemy.ships = enemy.ships.map { if (it.id == ship.id) moved else it }
        return "Водоворот утащил вражеский корабль в неизвестном направлении."
    }

    // Victory takes priority when both fleets are gone on the same step. Otherwise the phase stays
    // as it is. The closing message is logged on every call made after the end.
    private fun checkOutcome() {
        phase = when {
            allEnemiesDefeated -> BattlePhase.VICTORY
            playerDefeated -> BattlePhase.DEFEAT
            else -> phase
        }
        if (phase == BattlePhase.VICTORY) {
            say("Архипелаг ваш! Все вражеские флоты разбиты.")
        }
        if (phase == BattlePhase.DEFEAT) {
            say("Ваш флот уничтожен. Легенда оборвалась.")
        }
    }

    // LEGACY draws one of the nine concrete mechanics. Other campaigns, or no campaign (null), are
    // activated as given.
    private fun initializeCampaignMechanic() {
        activateMechanic(
            if (campaignMechanic == CampaignMechanic.LEGACY) legacyMechanics.random(random) else campaignMechanic,
            initializeHazards = true,
        )
        updateHazards()
    }

    // The wind exists only under MONSOON. Hazards are seeded only at battle start, and only for
    // sharks and fog.
    private fun activateMechanic(mechanic: CampaignMechanic?, initializeHazards: Boolean) {
        activeMechanic = mechanic
        windDirection = if (mechanic == CampaignMechanic.MONSOON) WindDirection.entries.random(random) else null
        if (initializeHazards) {
            when (mechanic) {
                CampaignMechanic.SHARKS -> sharkCells = randomWaterCells(2)
                CampaignMechanic.LIVING_FOG -> moveFog()
                else -> Unit
            }
        }
    }

    // Ink cells count only while their expiry round is at or after the current round, so a cloud
    // is visible within the round it was spawned.
    private fun updateHazards() {
        val next = mutableMapOf<Cell, CampaignHazard>()
        inkUntil.filterValues { it >= round }.keys.forEach { next[it] = CampaignHazard.INK }
        sharkCells.forEach { next[it] = CampaignHazard.SHARK }
        fogCells.forEach { next[it] = CampaignHazard.FOG }
        fireCells.forEach { next[it] = CampaignHazard.FIRE }
        hazards = next
    }

    // Returns up to count distinct cells that are water, hold no ship of either side and carry no
    // shot mark on any board. Fewer are returned when the board is crowded.
    private fun randomWaterCells(count: Int): Set<Cell> =
        allCells()
            .filter { terrain[it] == Terrain.WATER && !hasShipAt(it) && it !in playerAttacks.keys && enemies.none { fleet -> it in fleet.attacks.keys } }
            .shuffled(random)
            .take(count)
            .toSet()

    // The fog is a size×size square, 4×4 on boards of at least 4. Example: on a 10-board its
    // origin row and column are each drawn from 0..6, so the square always fits.
    private fun moveFog() {
        val size = minOf(4, config.boardSize)
        val origin = Cell(
            row = random.nextInt((config.boardSize - size).coerceAtLeast(0) + 1),
            col = random.nextInt((config.boardSize - size).coerceAtLeast(0) + 1),
        )
        fogCells = buildSet {
            for (row in 0 until size) {
                for (col in 0 until size) add(Cell(origin.row + row, origin.col + col))
            }
        }
    }

    // Under INK_CLOUDS, the first non-sinking hit on each ship releases one cloud. The ids are
    // tracked per fleet, and the set's add returns false for repeats.
    private fun maybeSpawnEnemyInkCloud(
        enemy: EnemyFleet,
        ship: Ship,
        hitCell: Cell,
        sunkNow: Boolean,
    ) {
        if (activeMechanic != CampaignMechanic.INK_CLOUDS || sunkNow) return
        if (enemy.inkCloudShipIds.add(ship.id)) spawnInkCloud(setOf(hitCell))
    }

    private fun maybeSpawnPlayerInkCloud(ship: Ship, hitCell: Cell, sunkNow: Boolean) {
        if (activeMechanic != CampaignMechanic.INK_CLOUDS || sunkNow) return
        if (playerInkCloudShipIds.add(ship.id)) spawnInkCloud(setOf(hitCell))
    }

    // Marks the 3×3 block around the average of the cells, clipped to the board, so a corner cloud
    // has 4 cells. The cloud lasts through round + 2.
    private fun spawnInkCloud(cells: Set<Cell>) {
        if (cells.isEmpty()) return
        val center = Cell(
            row = cells.sumOf { it.row } / cells.size,
            col = cells.sumOf { it.col } / cells.size,
        )
        for (row in (center.row - 1)..(center.row + 1)) {
            for (col in (center.col - 1)..(center.col + 1)) {
                val cell = Cell(row, col)
                if (cell.isInside(config.boardSize)) inkUntil[cell] = round + 2
            }
        }
        updateHazards()
    }

    // Tries up to 200 random anchors. A placement is accepted if it lies on water, differs from
    // the current cells, avoids this fleet's other ships and avoids this fleet's shot marks.
    // Returns false when no attempt fits.
    private fun teleportEnemyShip(enemy: EnemyFleet, ship: Ship): Boolean {
        repeat(200) {
            val moved = ship.moveTo(Cell(random.nextInt(config.boardSize), random.nextInt(config.boardSize)))
            if (moved.cells.any { !it.isInside(config.boardSize) || terrain[it] != Terrain.WATER }) return@repeat
            if (moved.cells == ship.cells) return@repeat
            val occupied = enemy.ships.filterNot { it.id == ship.id }
            if (moved.cells.any { cell -> occupied.any { cell in it.cells } }) return@repeat
            if (moved.cells.any { it in enemy.attacks.keys }) return@repeat
            clearEnemyHitMarkers(enemy, ship)
            enemy.ships = enemy.ships.map { if (it.id == ship.id) moved else it }
            return true
        }
        return false
    }

    // Under ORC_RAGE, any hit that leaves the ship afloat enrages its fleet. Under GHOST_SHIP,
    // such a hit teleports the ship while the fleet still has teleports left, and a failed
    // teleport costs nothing. Returns true only when a teleport happened.
    private fun applyEnemyHitMechanic(enemy: EnemyFleet, ship: Ship, sunkNow: Boolean): Boolean {
        if (activeMechanic == CampaignMechanic.ORC_RAGE && !ship.isSunk) {
            enemy.enraged = true
        }
        if (
            activeMechanic == CampaignMechanic.GHOST_SHIP &&
            !ship.isSunk &&
            enemy.ghostTeleports > 0 &&
            teleportEnemyShip(enemy, ship)
        ) {
            enemy.ghostTeleports--
            return true
        }
        return false
    }

    // Each cell of the zone damages at most one unsunk ship per side that is not yet hit there. A
    // DRAGON mark is added only where the cell had no mark. The zone is then cleared, so it burns
    // once.
    private fun applyFireDamage(): String? {
        if (fireCells.isEmpty()) return null
        val affected = mutableListOf<String>()
        fireCells.forEach { cell ->
            playerShips.firstOrNull { !it.isSunk && cell in it.cells && cell !in it.hits }?.let { ship ->
                val updated = ship.copy(hits = ship.hits + cell)
                playerShips = playerShips.map { if (it.id == updated.id) updated else it }
                if (playerAttacks[cell] == null) playerAttacks[cell] = AttackKind.DRAGON
                affected += if (updated.isSunk) "ваш «${updated.name}»" else "ваш корабль"
            }
            enemies.forEach { fleet ->
                fleet.ships.firstOrNull { !it.isSunk && cell in it.cells && cell !in it.hits }?.let { ship ->
                    val updated = ship.copy(hits = ship.hits + cell)
                    fleet.ships = fleet.ships.map { if (it.id == updated.id) updated else it }
                    if (fleet.attacks[cell] == null) fleet.attacks[cell] = AttackKind.DRAGON
                    affected += if (updated.isSunk) "«${updated.name}»" else "вражеский корабль"
                }
            }
        }
        fireCells = emptySet()
        updateHazards()
        return if (affected.isEmpty()) {
            "Дыхание дракона выжгло пустые воды."
        } else {
            "Дыхание дракона повредило ${affected.distinct().joinToString()}."
        }
    }

    // The zone is centred on a random cell of a living player ship, or on any cell once none
    // remains. It is clipped to the board, so a corner centre yields 4 cells instead of 9.
    private fun chooseFireZone(): Set<Cell> {
        val preferred = playerShips
            .filterNot { it.isSunk }
            .flatMap { it.cells }
            .randomOrNull(random)
            ?: allCells().random(random)
        return buildSet {
            for (row in (preferred.row - 1)..(preferred.row + 1)) {
                for (col in (preferred.col - 1)..(preferred.col + 1)) {
                    Cell(row, col).takeIf { it.isInside(config.boardSize) }?.let(::add)
                }
            }
        }
    }

    // The wind is redrawn on even rounds. The player's fleet moves first. Because any stops at the
    // first true, at most one enemy fleet drifts per round.
    private fun monsoonTurn(): String? {
        if (round % 2 == 0) windDirection = WindDirection.entries.random(random)
        val wind = windDirection ?: WindDirection.EAST.also { windDirection = it }
        val playerDrifted = tryWindDrift(player = true, direction = wind)
        val enemyDrifted = enemies.any { fleet -> tryWindDrift(player = false, enemy = fleet, direction = wind) }
        return when {
            playerDrifted && enemyDrifted -> "Муссон сдвинул ваш корабль и вражеский флот."
            playerDrifted -> "Муссон сдвинул ваш корабль."
            enemyDrifted -> "Муссон сдвинул вражеский флот."
            else -> null
        }
    }

    // At most one ship moves: the first, in shuffled order, that can shift one step along the wind
    // onto free, unshot water. Enemy moves check the ships of all enemy fleets, but player moves
    // check only player ships.
    private fun tryWindDrift(
        player: Boolean = false,
        enemy: EnemyFleet? = null,
        direction: WindDirection,
    ): Boolean {
        val ships = if (player) playerShips.filterNot { it.isSunk } else enemy?.ships?.filterNot { it.isSunk }.orEmpty()
        ships.shuffled(random).forEach { ship ->
            val anchor = Cell(
                row = ship.cells.minOf { it.row } + direction.rowDelta,
                col = ship.cells.minOf { it.col } + direction.colDelta,
            )
            val moved = ship.moveTo(anchor)
            val occupied = if (player) {
                playerShips.filterNot { it.id == ship.id }
            } else {
                enemies.flatMap { it.ships }.filterNot { it.id == ship.id }
            }
            val attackedCells = if (player) playerAttacks.keys else enemy?.attacks?.keys.orEmpty()
            if (moved.cells.any { !it.isInside(config.boardSize) || terrain[it] != Terrain.WATER }) return@forEach
            if (moved.cells.any { cell -> occupied.any { cell in it.cells } }) return@forEach
            if (moved.cells.any { it in attackedCells }) return@forEach
            if (player) {
                clearPlayerHitMarkers(ship)
                playerShips = playerShips.map { if (it.id == ship.id) moved else it }
            } else {
                enemy?.let { fleet ->
                    clearEnemyHitMarkers(fleet, ship)
                    fleet.ships = fleet.ships.map { if (it.id == ship.id) moved else it }
                }
            }
            return true
        }
        return false
    }

    // Two sharks appear when there are none. Each moves to a random unshot water neighbour not
    // already taken this step, or stays put. Every unsunk ship under a shark then takes a hit on
    // that cell, and the cell is marked HIT if it had no mark.
    private fun sharkTurn(): String? {
        if (sharkCells.isEmpty()) sharkCells = randomWaterCells(2)
        val nextCells = mutableSetOf<Cell>()
        sharkCells.forEach { current ->
            val next = current.neighbors(config.boardSize)
                .filter { terrain[it] == Terrain.WATER && it !in nextCells && !isAttacked(it) }
                .randomOrNull(random)
            nextCells += next ?: current
        }
        sharkCells = nextCells
        val affected = mutableListOf<String>()
        nextCells.forEach { cell ->
            playerShips.filter { !it.isSunk && cell in it.cells && cell !in it.hits }.forEach { ship ->
                val updated = ship.copy(hits = ship.hits + cell)
                playerShips = playerShips.map { if (it.id == updated.id) updated else it }
                if (playerAttacks[cell] == null) playerAttacks[cell] = AttackKind.HIT
                affected += "Акула повредила ваш «${updated.name}»."
            }
            enemies.forEach { fleet ->
                fleet.ships.filter { !it.isSunk && cell in it.cells && cell !in it.hits }.forEach { ship ->
                    val updated = ship.copy(hits = ship.hits + cell)
                    fleet.ships = fleet.ships.map { if (it.id == updated.id) updated else it }
                    if (fleet.attacks[cell] == null) fleet.attacks[cell] = AttackKind.HIT
                    affected += "Акула повредила вражеский корабль."
                }
            }
        }
        updateHazards()
        return affected.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    // Runs only on even rounds. One empty, hazard-free, unshot water cell turns into an iceberg,
    // and it never thaws.
    private fun freezeWater(): String? {
        if (round % 2 != 0) return null
        val cell = allCells()
            .filter { terrain[it] == Terrain.WATER && !hasShipAt(it) && !hazards.containsKey(it) && !isAttacked(it) }
            .randomOrNull(random)
            ?: return null
        terrain = terrain.toMutableMap().apply { this[cell] = Terrain.ICEBERG }
        return "Море замерзает: ${notation(cell)} покрывается льдом."
    }

    // Every living ship of both sides, in shuffled order, tries one step toward the board centre.
    // Occupancy is read again for each ship, so an earlier move can block a later one.
    private fun tideMove(): String? {
        // Example: size 10 gives (5,5), so a ship averaging (2,7) steps by (1,-1).
        val center = Cell(config.boardSize / 2, config.boardSize / 2)
        var playerMoved = false
        var enemyMoved = false
        val ships = (playerShips.filterNot { it.isSunk }.map { it to true } +
            enemies.flatMap { fleet -> fleet.ships.filterNot { it.isSunk }.map { it to false } }).shuffled(random)
        ships.forEach { (ship, isPlayer) ->
            val sourceCenter = Cell(
                row = ship.cells.sumOf { it.row } / ship.size,
                col = ship.cells.sumOf { it.col } / ship.size,
            )
            val direction = Cell(
                row = (center.row - sourceCenter.row).coerceIn(-1, 1),
                col = (center.col - sourceCenter.col).coerceIn(-1, 1),
            )
            if (direction.row == 0 && direction.col == 0) return@forEach
            val anchor = Cell(ship.cells.minOf { it.row } + direction.row, ship.cells.minOf { it.col } + direction.col)
            val moved = ship.moveTo(anchor)
            val occupied = playerShips.filterNot { it.id == ship.id } + enemies.flatMap { it.ships }.filterNot { it.id == ship.id }
            val ownAttacks = if (isPlayer) {
                playerAttacks.keys
            } else {
                enemies.firstOrNull { fleet -> fleet.ships.any { it.id == ship.id } }?.attacks?.keys.orEmpty()
            }
            if (moved.cells.any { !it.isInside(config.boardSize) || terrain[it] != Terrain.WATER }) return@forEach
            if (moved.cells.any { cell -> occupied.any { cell in it.cells } }) return@forEach
            if (moved.cells.any { it in ownAttacks }) return@forEach
            if (isPlayer) {
                clearPlayerHitMarkers(ship)
                playerShips = playerShips.map { if (it.id == ship.id) moved else it }
                playerMoved = true
            } else {
                enemies.firstOrNull { fleet -> fleet.ships.any { it.id == ship.id } }?.let { fleet ->
                    clearEnemyHitMarkers(fleet, ship)
                    fleet.ships = fleet.ships.map { if (it.id == ship.id) moved else it }
                }
                enemyMoved = true
            }
        }
        return when {
            playerMoved && enemyMoved -> "Прилив сдвинул ваш и вражеский флоты к центру."
            playerMoved -> "Прилив утащил ваш флот к центру."
            enemyMoved -> "Прилив сдвинул вражеский флот к центру."
            else -> null
        }
    }

    private fun clearPlayerHitMarkers(ship: Ship) {
        clearHitMarkers(playerAttacks, ship)
    }

    private fun clearEnemyHitMarkers(enemy: EnemyFleet, ship: Ship) {
        clearHitMarkers(enemy.attacks, ship)
    }

    // Only HIT and DRAGON marks on the ship's hit cells are removed. MISS and SHIELD marks stay.
    private fun clearHitMarkers(attacks: MutableMap<Cell, AttackKind>, ship: Ship) {
        ship.hits.forEach { cell ->
            if (attacks[cell] == AttackKind.HIT || attacks[cell] == AttackKind.DRAGON) attacks.remove(cell)
        }
    }

    // Defeated fleets are treated as absent, which is why actions against them are rejected.
    private fun enemy(id: Int): EnemyFleet? = enemies.firstOrNull { it.profile.id == id && !it.isDefeated }
    private fun hasShipAt(cell: Cell): Boolean =
        playerShips.any { cell in it.cells } || enemies.any { fleet -> fleet.ships.any { cell in it.cells } }
    private fun isAttacked(cell: Cell): Boolean = playerAttacks.containsKey(cell) || enemies.any { it.attacks.containsKey(cell) }
    // Cells are listed row by row. Example: on a 10-board, index 23 is row 2, column 3.
    private fun allCells(): List<Cell> =
        (0 until config.boardSize * config.boardSize).map { Cell(it / config.boardSize, it % config.boardSize) }
    // Sets lastMessage and keeps only the 12 newest entries.
    private fun say(message: String) {
        lastMessage = message
        log.addLast(message)
        while (log.size > 12) {
            log.removeFirst()
        }
    }
    // The rejection is logged like any message. Both flags are false, so the turn is not consumed.
    private fun rejected(message: String): PlayerActionResult {
        say(message)
        return PlayerActionResult(false, false, message)
    }
    // Columns become letters and rows are numbered from one. Example: row 2, column 0 reads "A3".
    private fun notation(cell: Cell): String = "${('A' + cell.col)}${cell.row + 1}"

    // Copies the shot maps so the caller cannot change them. Enemy cells are shown in full only
    // with revealEnemyShips. Otherwise only sunk ships and the bat-revealed ship are shown. Only
    // the 3 newest log lines are included.
    fun snapshot(): BattleSnapshot = BattleSnapshot(
        config = config,
        terrain = terrain,
        playerShips = playerShips.map {
            ShipSnapshot(it.id, it.name, it.shape, it.cells, it.hits, it.isSunk)
        },
        playerAttacks = playerAttacks.toMap(),
        enemies = enemies.map { fleet ->
            val sunkCells = fleet.ships.filter { it.isSunk }.flatMap { it.cells }.toSet()
            val batRevealCells = if (batsRevealEnemyId == fleet.profile.id) {
                fleet.ships.firstOrNull { it.id == batsRevealedShipId }?.cells.orEmpty()
            } else {
                emptySet()
            }
            val revealedCells = if (revealEnemyShips) fleet.ships.flatMap { it.cells }.toSet() else sunkCells + batRevealCells
            EnemySnapshot(
                profile = fleet.profile,
                attacks = fleet.attacks.toMap(),
                dragonHitCells = fleet.dragonHitCells.toSet(),
                revealedCells = revealedCells,
                sunkCells = sunkCells,
                remainingShips = fleet.ships.count { !it.isSunk },
                totalShips = fleet.ships.size,
                isDefeated = fleet.isDefeated,
            )
        },
        selectedEnemyId = selectedEnemyId,
        round = round,
        phase = phase,
        message = lastMessage,
        log = log.toList().takeLast(3),
        dragonCharges = dragonCharges,
        batCharges = batCharges,
        maneuverCharges = maneuverCharges,
        batsActive = batsActive,
        maneuverAvailable = maneuverAvailable,
        maneuverMode = maneuverMode,
        selectedShipId = selectedShipId,
        highlightedCells = highlightedCells,
        highlightKind = highlightKind,
        lastEnemyAttackCells = lastEnemyAttackCells,
        activeMechanic = activeMechanic,
        hazards = hazards,
        windDirection = windDirection,
        arsenalUnlocked = arsenalUnlocked,
        additionalWeaponsUnlocked = additionalWeaponsUnlocked,
        tridentCharges = tridentCharges,
        shieldCharges = shieldCharges,
        hornCharges = hornCharges,
        shieldArmed = shieldArmed,
        hornReady = hornReady,
        tridentMode = tridentMode,
        tridentHorizontal = tridentHorizontal,
    )

    // The result of one regular bot shot. It lets botTurn combine two shots and stop early on
    // defeat.
    private data class BotShotOutcome(
        val hit: Boolean,
        val sunkNames: List<String>,
        val playerDefeated: Boolean,
        val shieldAbsorbed: Boolean = false,
    )
}
