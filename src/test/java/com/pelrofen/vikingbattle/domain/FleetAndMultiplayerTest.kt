/*
 * Fleet and map generation, manual deployment, rotation of damaged ships, and the PvP referee.
 */
package com.pelrofen.vikingbattle.domain

import com.pelrofen.vikingbattle.domain.engine.BattleMapGenerator
import com.pelrofen.vikingbattle.domain.engine.DeploymentShip
import com.pelrofen.vikingbattle.domain.engine.FleetDeployment
import com.pelrofen.vikingbattle.domain.engine.FleetFactory
import com.pelrofen.vikingbattle.domain.engine.PlacementError
import com.pelrofen.vikingbattle.domain.engine.RotationOutcome
import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.ShipShape
import com.pelrofen.vikingbattle.domain.model.ShipSnapshot
import com.pelrofen.vikingbattle.domain.model.Terrain
import com.pelrofen.vikingbattle.domain.multiplayer.MultiplayerBattle
import kotlin.math.abs
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FleetAndMultiplayerTest {
    @Test
    fun generatorsBuildValidMapsAndGappedFleets() {
        // The player count comes first and the per-opponent count second.
        assertEquals(6 to 4, FleetFactory.fleetCounts(10, 2))
        assertEquals(11 to 7, FleetFactory.fleetCounts(32, 3))
        listOf(8, 20, 32).forEach { size ->
            val terrain = BattleMapGenerator.generate(size, Random(size))
            assertEquals(allCells(size).toSet(), terrain.keys)
            assertTrue(Terrain.entries.all { kind -> kind in terrain.values })
            // The whirlpool count is size / 20 + 1: size 8 gives 1, and sizes 20 and 32 give 2.
            assertEquals(size / 20 + 1, terrain.values.count { it == Terrain.WHIRLPOOL })

            val count = FleetFactory.fleetCounts(size, 1).first
            val ships = FleetFactory.placeFleet(size, terrain, count, Random(size))
            assertEquals(count, ships.size)
            // Ship ids are unique.
            assertEquals(ships.size, ships.map { it.id }.toSet().size)
            assertTrue(ships.all { ship -> ship.cells.all { terrain[it] == Terrain.WATER } })
            ships.forEach { ship ->
                val others = ships.filter { it !== ship }.flatMap { it.cells }
                // No cell of one ship lies within one row and one column of another ship's cell,
                // so ships never touch, even at corners; !== compares identity to skip the ship
                // itself.
                assertTrue(ship.cells.none { cell -> others.any { abs(it.row - cell.row) <= 1 && abs(it.col - cell.col) <= 1 } })
            }
        }
    }

    @Test
    fun deploymentPlacesRotatesRemovesAndAutoPlaces() {
        val deployment = FleetDeployment(
            8,
            water(8, Cell(7, 7) to Terrain.ISLAND),
            listOf(
                DeploymentShip(1, "Драккар", ShipShape.HORIZONTAL, setOf(Cell(0, 0), Cell(0, 1), Cell(0, 2))),
                DeploymentShip(2, "Шлюпка", ShipShape.SINGLE, setOf(Cell(0, 0))),
            ),
        )
        // From Cell(0, 6) the three-cell row would reach column 8.
        assertEquals(PlacementError.OUT_OF_BOUNDS, deployment.place(1, Cell(0, 6)))
        assertEquals(PlacementError.BLOCKED_BY_TERRAIN, deployment.place(2, Cell(7, 7)))
        // null means the ship was placed.
        assertNull(deployment.place(1, Cell(0, 0)))
        // Ship 2 at Cell(0, 1) would land on ship 1.
        assertEquals(PlacementError.OVERLAPS_SHIP, deployment.place(2, Cell(0, 1)))
        assertNull(deployment.place(2, Cell(5, 5)))
        assertTrue(deployment.allPlaced)

        // Ship 1 turns in place to vertical and stays on the board.
        assertEquals(RotationOutcome(1, false), deployment.rotate(1))
        assertEquals(setOf(Cell(0, 0), Cell(1, 0), Cell(2, 0)), deployment.ship(1)!!.cells)
        assertEquals(ShipShape.VERTICAL, deployment.toShips().first().shape)
        // A rotation that no longer fits takes the ship off the board.
        assertNull(deployment.place(1, Cell(5, 3)))
        assertEquals(RotationOutcome(1, true), deployment.rotate(1))
        assertFalse(deployment.ship(1)!!.isPlaced)
        assertEquals(ShipShape.HORIZONTAL, deployment.ship(1)!!.shape)

        deployment.remove(2)
        // Ship 1 is already off, so removing ship 2 leaves none placed.
        assertEquals(0, deployment.placedCount)
        assertTrue(deployment.autoPlace(Random(1)))
        val ships = deployment.toShips()
        // Auto placement uses no cell twice and keeps off the island.
        assertTrue(ships.flatMap { it.cells }.let { cells -> cells.size == cells.toSet().size && Cell(7, 7) !in cells })
        deployment.reset()
        assertEquals(0, deployment.placedCount)
        // After reset no ship is placed and toShips fails with IllegalStateException.
        assertTrue(runCatching { deployment.toShips() }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun rotatingDamagedShipKeepsHitsOnTheirSegments() {
        val hook = ship(1, Cell(3, 3), Cell(4, 3), Cell(5, 3), Cell(5, 4), shape = ShipShape.L_SHAPED, hits = setOf(Cell(5, 4)))
        // A half turn carries the hit with its segment, from the foot at Cell(5, 4) to Cell(3, 3).
        val half = hook.rotated(2)
        assertEquals(setOf(Cell(3, 3), Cell(3, 4), Cell(4, 4), Cell(5, 4)), half.cells)
        assertEquals(setOf(Cell(3, 3)), half.hits)
        val snapshot = ShipSnapshot(1, "Драккар", ShipShape.HORIZONTAL, setOf(Cell(2, 2), Cell(2, 3)), setOf(Cell(2, 3)), false)
        // A negative step is accepted. The two-cell row becomes Cell(2, 2) and Cell(3, 2), and the
        // hit on Cell(2, 3) follows to Cell(2, 2).
        val turned = snapshot.rotated(-1)
        assertEquals(ShipShape.VERTICAL, turned.shape)
        assertEquals(setOf(Cell(2, 2), Cell(3, 2)), turned.cells)
        assertEquals(setOf(Cell(2, 2)), turned.hits)
    }

    @Test
    fun multiplayerRefereesTurnsHitsAndWinner() {
        // Player 0 owns a single at Cell(0, 0), player 1 a pair at Cell(1, 1) and Cell(1, 2), and
        // player 2 a single at Cell(3, 3).
        val battle = MultiplayerBattle(
            8,
            water(8),
            listOf("Эйрик", "Сигрид", "Ульф"),
            listOf(listOf(ship(1, Cell(0, 0))), listOf(ship(1, Cell(1, 1), Cell(1, 2))), listOf(ship(1, Cell(3, 3)))),
        )
        // attack takes attacker, target and cell, and returns null for a refused move; here it is
        // not player 1's turn.
        assertNull(battle.attack(1, 2, Cell(3, 3)))
        // Shooting one's own board is refused.
        assertNull(battle.attack(0, 0, Cell(0, 0)))
        // A miss passes the turn to the next player.
        assertFalse(battle.attack(0, 1, Cell(5, 5))!!.hit)
        assertEquals(1, battle.turnPlayerId)
        // Sinking a ship keeps the turn.
        assertEquals("Корабль 1", battle.attack(1, 0, Cell(0, 0))!!.sunkShipName)
        assertEquals(1, battle.turnPlayerId)
        // Player 0 has no ships left and cannot be attacked.
        assertNull(battle.attack(1, 0, Cell(1, 0)))
        battle.attack(1, 2, Cell(6, 6))
        assertEquals(2, battle.turnPlayerId)
        // Player 0 is out, so a miss by player 2 passes the turn to player 1.
        battle.attack(2, 1, Cell(7, 7))
        assertEquals(1, battle.turnPlayerId)
        // Player 1 misses, so the turn goes back to player 2.
        battle.attack(1, 2, Cell(6, 5))
        assertTrue(battle.attack(2, 1, Cell(1, 1))!!.hit)
        assertNull(battle.attack(2, 1, Cell(1, 1)))
        // Sinking player 1's last cell leaves player 2 as the only fleet afloat and the winner;
        // later attacks are refused.
        assertEquals(2, battle.attack(2, 1, Cell(1, 2))!!.winnerId)
        assertNull(battle.attack(2, 1, Cell(4, 4)))

        val state = battle.publicState("Победа")
        assertEquals(2, state.winnerId)
        // aliveShips is counted per player; the sunk pair shows in sunkCells, and the earlier miss
        // stays in player 1's attack map.
        assertEquals(listOf(0, 0, 1), state.players.map { it.aliveShips })
        assertEquals(setOf(Cell(1, 1), Cell(1, 2)), state.players[1].sunkCells)
        assertEquals(AttackKind.MISS, state.players[1].attacks[Cell(5, 5)])
        assertTrue(battle.ownShipSnapshots(1).single().isSunk)
    }
}
