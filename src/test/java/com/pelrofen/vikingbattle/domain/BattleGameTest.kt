/*
 * Battle jobs through the real BattleGame: start, shots, bot turns, abilities, victory and defeat.
 * Terrain and player fleets are fixed; enemy fleets come from a seeded Random and are read back
 * through the revealEnemyShips snapshot.
 */
package com.pelrofen.vikingbattle.domain

import com.pelrofen.vikingbattle.domain.engine.BattleGame
import com.pelrofen.vikingbattle.domain.engine.BotAI
import com.pelrofen.vikingbattle.domain.engine.FleetFactory
import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.BattleAbility
import com.pelrofen.vikingbattle.domain.model.BattlePhase
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.domain.model.HighlightKind
import com.pelrofen.vikingbattle.domain.model.Ship
import com.pelrofen.vikingbattle.domain.model.ShipShape
import com.pelrofen.vikingbattle.domain.model.Terrain
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Cells come in row-major order: index i becomes Cell(i / size, i % size), so on size 8 index 13
 * is Cell(1, 5). Tests that call first() on a filtered list rely on this order.
 */
internal fun allCells(size: Int) = List(size * size) { Cell(it / size, it % size) }

/**
 * Every cell starts as WATER, then the extra pairs are added with map plus, where a later key
 * replaces the earlier value; water(8, Cell(7, 0) to ISLAND) gives 63 water cells and one island.
 */
internal fun water(size: Int, vararg other: Pair<Cell, Terrain>): Map<Cell, Terrain> =
    allCells(size).associateWith { Terrain.WATER } + other

/**
 * The name is built from the id, which is why later tests expect sunk names such as Корабль 2. The
 * shape defaults to HORIZONTAL whatever the cells are, so callers pass a shape when the cells form
 * something else.
 */
internal fun ship(id: Int, vararg cells: Cell, shape: ShipShape = ShipShape.HORIZONTAL, hits: Set<Cell> = emptySet()) =
    Ship(id, "Корабль $id", shape, cells.toSet(), hits)

/**
 * A three-cell row from Cell(0, 0) to Cell(0, 2) and a single cell at Cell(5, 5); the shield and
 * defeat tests count on Cell(5, 5) being the whole of ship 2.
 */
internal val defaultFleet = listOf(ship(1, Cell(0, 0), Cell(0, 1), Cell(0, 2)), ship(2, Cell(5, 5), shape = ShipShape.SINGLE))

/**
 * Defaults give an 8 by 8 board with one EASY opponent, terrain sized from config.boardSize, and
 * seed 1. Enemy ships are revealed so tests can read their cells, and the arsenal is locked, so
 * trident and shield are refused unless arsenal is true.
 */
internal fun game(
    ships: List<Ship> = defaultFleet,
    config: GameConfig = GameConfig(8, 1, Difficulty.EASY),
    terrain: Map<Cell, Terrain> = water(config.boardSize),
    seed: Int = 1,
    reveal: Boolean = true,
    arsenal: Boolean = false,
) = BattleGame(config, Random(seed), terrain, ships, revealEnemyShips = reveal, arsenalUnlocked = arsenal)

/**
 * Only the first opponent is read; the set is empty when the game was built with reveal false and
 * no bat scan is showing a ship.
 */
internal fun BattleGame.enemyCells() = snapshot().enemies.first().revealedCells

/** An enemy ship cell with another ship cell beside it, so one hit never sinks its ship. */
internal fun BattleGame.longShipCell() = enemyCells().first { cell -> cell.neighbors(config.boardSize).any { it in enemyCells() } }

/** Marks every other cell as already shot, so a bot's only legal target is one of open. */
internal fun BattleGame.leaveOnly(vararg open: Cell) =
    allCells(config.boardSize).filter { it !in open }.forEach { playerAttacks[it] = AttackKind.MISS }

class BattleGameTest {
    @Test
    fun battleStartsFromGeneratedOrSavedFleet() {
        // No terrain or fleet is passed, so the game builds both itself; Random(3) keeps the
        // result repeatable.
        val generated = BattleGame(GameConfig(10, 2, Difficulty.MEDIUM), Random(3))
        val snapshot = generated.snapshot()
        // fleetCounts gives the player's ship count first and each opponent's count second; for a
        // 10 board with 2 opponents the fleet test pins this to 6 and 4.
        val (playerCount, enemyCount) = FleetFactory.fleetCounts(10, 2)
        assertEquals(100, snapshot.terrain.size)
        assertEquals(playerCount, snapshot.playerShips.size)
        assertEquals(listOf(enemyCount, enemyCount), snapshot.enemies.map { it.totalShips })
        assertEquals(listOf(0, 1), snapshot.enemies.map { it.profile.id })
        assertEquals(BattlePhase.PLAYER_TURN, snapshot.phase)
        // Without the arsenal the game starts with one charge each of dragons, bats and maneuver,
        // and no trident charge.
        assertEquals(listOf(1, 1, 1, 0), with(snapshot) { listOf(dragonCharges, batCharges, maneuverCharges, tridentCharges) })
        // Enemy ships stay hidden unless revealed.
        assertTrue(snapshot.enemies.all { it.revealedCells.isEmpty() })

        // The island at Cell(7, 0) makes the passed terrain differ from plain water, so the
        // equality below shows the terrain is kept as given.
        val terrain = water(8, Cell(7, 0) to Terrain.ISLAND)
        val saved = game(terrain = terrain, arsenal = true).snapshot()
        assertEquals(terrain, saved.terrain)
        assertEquals(defaultFleet.map { it.cells }, saved.playerShips.map { it.cells })
        // With arsenal true, the five listed abilities each start at three charges.
        assertEquals(listOf(3, 3, 3, 3, 3), with(saved) { listOf(dragonCharges, maneuverCharges, tridentCharges, shieldCharges, hornCharges) })
    }

    @Test
    fun missPassesTurnHitKeepsItAndShipSinksOnce() {
        val game = game()
        val targets = game.enemyCells()
        // The first non-ship cell in row-major order is a sure miss, and a miss passes the turn.
        val miss = game.playerShoot(0, allCells(8).first { it !in targets })
        assertTrue(miss.accepted && miss.shot && miss.consumesTurn && !miss.hit)

        // Start from a cell of a ship longer than one, so the sink cannot come on the first shot.
        val ship = game.longShipCell()
        val shipCells = mutableSetOf(ship)
        // This is a flood fill. add returns true only for a new cell, so the loop repeats until no
        // neighbour of the set is an unseen enemy cell; the single sink below checks that the fill
        // covered exactly one ship.
        while (shipCells.flatMap { it.neighbors(8) }.any { it in targets && shipCells.add(it) }) Unit
        val results = shipCells.map { game.playerShoot(0, it) }
        assertTrue(results.all { it.accepted && it.hit && it.shot })
        // Hits keep the turn, so every shot is accepted, and the ship is reported sunk once, not
        // on each hit.
        assertEquals(1, results.sumOf { it.sunkShips.size })
        // The sink lands on the last shot, and plain shots sink without the dragon flag.
        assertFalse(results.last().sunkShips.single().byDragon)
        val enemy = game.snapshot().enemies.first()
        assertEquals(shipCells, enemy.sunkCells)
        // One ship down lowers remainingShips by exactly one.
        assertEquals(enemy.totalShips - 1, enemy.remainingShips)

        // Shooting the same cell again returns the repeated-shot message.
        assertEquals("Здесь уже был выстрел.", game.playerShoot(0, ship).message)
        // Row 8 lies outside rows 0..7 of the 8 board, so the shot is refused.
        assertFalse(game.playerShoot(0, Cell(8, 0)).accepted)
        // A shot at an island is refused with its own message.
        val island = game(terrain = water(8, Cell(7, 0) to Terrain.ISLAND))
        assertEquals("Остров блокирует выстрел.", island.playerShoot(0, Cell(7, 0)).message)
    }

    @Test
    fun botsAnswerAtEachDifficulty() {
        // Every Difficulty value runs the same script on a fresh game.
        Difficulty.entries.forEach { difficulty ->
            val game = game(config = GameConfig(8, 1, difficulty))
            // The player cannot shoot while the phase is ENEMY_TURN.
            game.beginEnemyTurn()
            assertEquals(BattlePhase.ENEMY_TURN, game.phase)
            assertFalse(game.playerShoot(0, Cell(7, 7)).accepted)
            // The bot has open cells, so a result is expected; !! would throw if null came back.
            val result = game.botTurn(0)!!
            // playerAttacks holds the bots' shots on the player's board; one call adds exactly one
            // shot at every difficulty.
            assertEquals(1, game.playerAttacks.size)
            assertEquals(game.playerAttacks.keys, game.snapshot().lastEnemyAttackCells)
            // The reported hit must agree with whether the chosen cell belongs to defaultFleet.
            assertEquals(game.playerAttacks.keys.single() in defaultFleet.flatMap { it.cells }, result.hit)
            game.endRound()
            assertEquals(BattlePhase.PLAYER_TURN, game.phase)
            // endRound hands the turn back and moves the round from 1 to 2.
            assertEquals(2, game.round)
        }
    }

    @Test
    fun botAiHuntsAroundHitsAndKeepsToLegalCells() {
        val terrain = water(8)
        val hit = mapOf(Cell(3, 3) to AttackKind.HIT)
        listOf(Difficulty.MEDIUM, Difficulty.HARD).forEach {
            // With a lone HIT at Cell(3, 3) and nothing else shot, MEDIUM and HARD both follow up
            // on a neighbour of the hit.
            assertTrue(BotAI.chooseShot(8, terrain, hit, it, Random(1)) in Cell(3, 3).neighbors(8))
        }
        // On an empty board with seed 1, HARD picks a cell where row plus column is even.
        val hard = BotAI.chooseShot(8, terrain, emptyMap(), Difficulty.HARD, Random(1))!!
        assertEquals(0, (hard.row + hard.col) % 2)
        val open = Cell(2, 2)
        // Every cell is a MISS except Cell(2, 2) and Cell(4, 4). Cell(4, 4) is passed as blocked,
        // so Cell(2, 2) is the only legal target.
        val attacks = allCells(8).filter { it != open && it != Cell(4, 4) }.associateWith { AttackKind.MISS }
        assertEquals(open, BotAI.chooseShot(8, terrain, attacks, Difficulty.EASY, Random(1), blockedCells = setOf(Cell(4, 4))))
        // Once Cell(2, 2) is also shot, nothing is left and chooseShot returns null.
        assertNull(BotAI.chooseShot(8, terrain, attacks + (open to AttackKind.MISS), Difficulty.EASY, Random(1), setOf(Cell(4, 4))))
    }

    @Test
    fun hardBotUsesDragonVolleyOnceFromRoundTwo() {
        // Two six-cell rows, in rows 2 and 6 of a 10 board.
        val fleet = listOf(ship(1, *Array(6) { Cell(2, it) }), ship(2, *Array(6) { Cell(6, it) }))
        val game = game(fleet, GameConfig(10, 1, Difficulty.HARD))
        // filter runs each round for its side effects: start the enemy turn, let bot 0 shoot, end
        // the round, and keep the round number when the dragon volley was used. Rounds start at 1
        // and endRound adds one, so it equals the game round.
        val volleyRounds = (1..12).filter {
            game.beginEnemyTurn()
            val used = game.botTurn(0)?.dragonUsed == true
            game.endRound()
            used
        }
        // Exactly one volley in twelve rounds, never in round 1.
        assertTrue(volleyRounds.single() >= 2)
        // That one volley marks two cells as DRAGON on the player's board.
        assertEquals(2, game.playerAttacks.values.count { it == AttackKind.DRAGON })
    }

    @Test
    fun dragonsStrikeThreeCellsAndChargeIsRestoredAfterAd() {
        val game = game()
        val result = game.playerDragonStrike(0)
        assertTrue(result.accepted && result.dragons && result.consumesTurn)
        // Three bombs give one flag each. hit is true when any bomb landed, and sunkByDragon
        // counts the ships they sank.
        assertEquals(3, result.dragonBombHits.size)
        assertEquals(result.dragonBombHits.any { it }, result.hit)
        assertEquals(result.sunkShips.size, result.sunkByDragon)
        // The three bombs mark three cells as DRAGON on the opponent's board.
        assertEquals(3, game.snapshot().enemies.first().attacks.values.count { it == AttackKind.DRAGON })
        // The default game has one dragon charge, and the strike spent it, so a second strike is
        // refused.
        assertFalse(game.playerDragonStrike(0).accepted)

        // restoreAbility gives back a spent charge: it returns true once for dragons, then false
        // because the charge is back at 1.
        assertTrue(game.restoreAbility(BattleAbility.DRAGONS))
        assertEquals(1, game.dragonCharges)
        assertFalse(game.restoreAbility(BattleAbility.DRAGONS))
        // It also returns false for maneuver, still unused, and for trident, which this game never
        // had.
        assertFalse(game.restoreAbility(BattleAbility.MANEUVER))
        assertFalse(game.restoreAbility(BattleAbility.TRIDENT))
        // Moving ship 2, the single at Cell(5, 5), to Cell(7, 7) spends the maneuver, which can
        // then be restored.
        game.setManeuverMode(true)
        game.movePlayerShip(2, Cell(7, 7))
        assertFalse(game.maneuverAvailable)
        assertTrue(game.restoreAbility(BattleAbility.MANEUVER))
        assertTrue(game.maneuverAvailable)
    }

    @Test
    fun batsRevealOneShipUntilExpiry() {
        // Enemy ships are hidden here, so any revealed cell comes from the bats.
        val game = game(reveal = false)
        val result = game.playerBatScan(0)
        assertTrue(result.accepted && result.bats && result.consumesTurn && !result.hit)
        val shown = game.snapshot()
        assertTrue(shown.batsActive && shown.highlightKind == HighlightKind.ECHO)
        assertTrue(shown.enemies.first().revealedCells.isNotEmpty())
        // While the bats are active the ECHO highlight covers exactly the revealed ship cells.
        assertEquals(shown.highlightedCells, shown.enemies.first().revealedCells)
        // The single bat charge is spent.
        assertFalse(game.playerBatScan(0).accepted)

        // Expiry hides the ship again and clears the highlight.
        game.expireBatReveal()
        val hidden = game.snapshot()
        assertFalse(hidden.batsActive)
        assertEquals(HighlightKind.NONE, hidden.highlightKind)
        assertTrue(hidden.enemies.first().revealedCells.isEmpty())
    }

    @Test
    fun maneuverMovesAndRotatesOwnShipKeepingItsDamage() {
        // A three-cell ship hit on its last segment, Cell(0, 2).
        val damaged = ship(1, Cell(0, 0), Cell(0, 1), Cell(0, 2), hits = setOf(Cell(0, 2)))
        val game = game(listOf(damaged, defaultFleet[1]), terrain = water(8, Cell(7, 0) to Terrain.ISLAND))
        // A bot shot already on Cell(7, 7) of the player's board makes that cell unusable for a
        // move.
        game.playerAttacks[Cell(7, 7)] = AttackKind.MISS
        // Selection is refused until maneuver mode is on.
        assertFalse(game.selectManeuverShip(Cell(0, 0)))
        game.setManeuverMode(true)
        // Any cell of the ship selects it; Cell(0, 1) is the middle one.
        assertTrue(game.selectManeuverShip(Cell(0, 1)))
        assertEquals(1, game.snapshot().selectedShipId)

        // From Cell(0, 6) the row would stretch to column 8, off the board.
        assertFalse(game.canMovePlayerShip(1, Cell(0, 6)))
        // From Cell(5, 4) the row would cover Cell(5, 5), where ship 2 lies.
        assertFalse(game.canMovePlayerShip(1, Cell(5, 4)))
        // The island at Cell(7, 0) blocks the single ship.
        assertFalse(game.canMovePlayerShip(2, Cell(7, 0)))
        // Cell(7, 7) carries the earlier bot MISS.
        assertFalse(game.canMovePlayerShip(2, Cell(7, 7)))
        // Leaving the ship where it is does not count as a move.
        assertFalse(game.canMovePlayerShip(1, Cell(0, 0)))
        // Turned once, the ship would run down from Cell(6, 0) over the island at Cell(7, 0) and
        // on to row 8.
        assertFalse(game.canPlaceManeuverShip(1, Cell(6, 0), 1))
        // Turned once from Cell(2, 0), it fills Cell(2, 0), Cell(3, 0) and Cell(4, 0), all open
        // water.
        assertTrue(game.canPlaceManeuverShip(1, Cell(2, 0), 1))
        assertEquals(damaged, game.playerShips.first())

        val result = game.movePlayerShip(1, Cell(2, 0), 1)
        assertTrue(result.accepted && result.maneuver && result.shipMoved && result.consumesTurn)
        val moved = game.playerShips.first { it.id == 1 }
        assertEquals(setOf(Cell(2, 0), Cell(3, 0), Cell(4, 0)), moved.cells)
        // The hit keeps to its segment: the last cell, Cell(0, 2), becomes the last cell of the
        // vertical ship, Cell(4, 0).
        assertEquals(setOf(Cell(4, 0)), moved.hits)
        assertEquals(ShipShape.VERTICAL, moved.shape)
        // A move ends maneuver mode.
        assertFalse(game.snapshot().maneuverMode)
        // The one maneuver charge is spent, so a second move is refused.
        assertEquals("Манёвр недоступен.", game.movePlayerShip(2, Cell(6, 6)).message)
    }

    @Test
    fun tridentStrikesClampedLineOfThree() {
        // With the arsenal locked there is no trident charge.
        assertEquals("Трезубец недоступен.", game().playerTridentStrike(0, Cell(0, 0), true).message)
        val game = game(arsenal = true)
        // The chosen mode is kept in the snapshot, but playerTridentStrike takes its own
        // horizontal flag, which the call below sets to true.
        game.setTridentMode(true, horizontal = false)
        assertTrue(game.snapshot().tridentMode && !game.snapshot().tridentHorizontal)

        val target = game.longShipCell()
        // The line starts at the target column unless it would run past column 7: a target in
        // column 6 gives columns 5, 6 and 7.
        val start = target.col.coerceAtMost(5)
        val line = (start..start + 2).map { Cell(target.row, it) }
        val result = game.playerTridentStrike(0, target, horizontal = true)
        assertTrue(result.accepted && result.trident && result.hit && result.consumesTurn)
        // tridentHitCount counts the line cells that hold enemy ships.
        assertEquals(line.count { it in game.enemyCells() }, result.tridentHitCount)
        assertEquals(result.sunkShips.size, result.sunkByTrident)
        // Only the three line cells are marked on the opponent's board.
        assertEquals(line.toSet(), game.snapshot().enemies.first().attacks.keys)
        assertFalse(game.snapshot().tridentMode)

        // A line touching an already shot cell is refused without spending a charge.
        assertFalse(game.playerTridentStrike(0, Cell(target.row, start), horizontal = false).accepted)
        // Three arsenal charges minus the one accepted strike leaves two; the refused line spent
        // nothing.
        assertEquals(2, game.tridentCharges)
        // The first line stays within columns up to 5 when the target is left of column 4, and
        // within columns from 4 otherwise. So the far column chosen here holds no shot cell.
        val column = if (target.col < 4) 7 else 0
        // From row 7 the vertical line has no room below, so it is clamped to rows 5..7.
        game.playerTridentStrike(0, Cell(7, column), horizontal = false)
        assertTrue(game.snapshot().enemies.first().attacks.keys.containsAll((5..7).map { Cell(it, column) }))
    }

    @Test
    fun shieldAbsorbsOneBotHit() {
        // The default game has no arsenal and so no shield.
        assertFalse(game().armShield())
        val game = game(arsenal = true)
        assertTrue(game.armShield())
        // A shield that is already armed cannot be armed again.
        assertFalse(game.armShield())
        // Cell(5, 5), the single-cell ship 2, is the only cell left for the bot.
        game.leaveOnly(Cell(5, 5))
        game.beginEnemyTurn()
        val result = game.botTurn(0)!!
        // The shot is reported as a hit yet absorbed. The cell is marked SHIELD, no ship records
        // the hit, the shield disarms, and three charges drop to two.
        assertTrue(result.shieldAbsorbed && result.hit)
        assertEquals(AttackKind.SHIELD, game.playerAttacks[Cell(5, 5)])
        assertTrue(game.playerShips.all { it.hits.isEmpty() })
        assertFalse(game.shieldArmed)
        assertEquals(2, game.shieldCharges)
    }

    @Test
    fun odinsHornSavesTurnOnOneMiss() {
        val game = game(arsenal = true)
        // Non-ship cells in row-major order; each shot below is a sure miss.
        val water = allCells(8).filter { it !in game.enemyCells() }
        assertTrue(game.armHorn())
        val saved = game.playerShoot(0, water[0])
        // The armed horn turns the first miss into a kept turn and is then spent.
        assertTrue(saved.accepted && saved.hornSavedTurn && !saved.consumesTurn)
        assertFalse(game.hornReady)
        val next = game.playerShoot(0, water[1])
        // The next miss passes the turn as usual.
        assertTrue(next.consumesTurn && !next.hornSavedTurn)
    }

    @Test
    fun victoryWhenEveryEnemyShipSinksAndDefeatWhenPlayerFleetDoes() {
        val game = game()
        // Hits keep the turn, so shooting every revealed cell in a row sinks the whole enemy
        // fleet.
        game.enemyCells().forEach { game.playerShoot(0, it) }
        assertEquals(BattlePhase.VICTORY, game.phase)
        assertTrue(game.allEnemiesDefeated)
        // After VICTORY, shots are refused and endRound returns null.
        assertFalse(game.playerShoot(0, Cell(7, 7)).accepted)
        assertNull(game.endRound())

        // The fleet is just the single-cell ship 2 at Cell(5, 5), the only cell left open for the
        // bot.
        val losing = game(listOf(defaultFleet[1]))
        losing.leaveOnly(Cell(5, 5))
        losing.beginEnemyTurn()
        val result = losing.botTurn(0)
        assertNotNull(result)
        // Sinking the last ship reports defeat and names the sunk ship.
        assertTrue(result!!.playerDefeated && result.sunkShips == listOf("Корабль 2"))
        assertEquals(BattlePhase.DEFEAT, losing.phase)
        // No more bot turns once the phase is DEFEAT.
        assertNull(losing.botTurn(0))
    }
}
