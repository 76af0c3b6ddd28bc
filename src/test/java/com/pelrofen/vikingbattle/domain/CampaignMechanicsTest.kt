/*
 * Campaign mechanics and the per-round iceberg drift and whirlpools, through BattleGame.endRound
 * and the player's shots. Boards are open water unless a test places terrain.
 */
package com.pelrofen.vikingbattle.domain

import com.pelrofen.vikingbattle.domain.engine.BattleGame
import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.CampaignHazard
import com.pelrofen.vikingbattle.domain.model.CampaignMechanic
import com.pelrofen.vikingbattle.domain.model.Campaigns
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Difficulty
import com.pelrofen.vikingbattle.domain.model.GameConfig
import com.pelrofen.vikingbattle.domain.model.Ship
import com.pelrofen.vikingbattle.domain.model.ShipShape
import com.pelrofen.vikingbattle.domain.model.Terrain
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CampaignMechanicsTest {
    /**
     * A 10 board with one EASY opponent under the given campaign id, open water unless terrain is
     * passed.
     */
    private fun campaign(id: Int, ships: List<Ship> = defaultFleet, terrain: Map<Cell, Terrain> = water(10)) =
        game(ships, GameConfig(10, 1, Difficulty.EASY, campaignId = id), terrain)

    /**
     * The cells of the snapshot's hazard map that hold the given kind.
     */
    private fun BattleGame.hazardCells(kind: CampaignHazard) = snapshot().hazards.filterValues { it == kind }.keys

    private fun BattleGame.playerShip(id: Int) = playerShips.first { it.id == id }.cells

    @Test
    fun eachCampaignStartsWithItsMechanicAndOpponents() {
        Campaigns.all.forEach { campaign ->
            val snapshot = game(config = GameConfig(campaign.boardSize, campaign.opponents, campaign.difficulty, campaign.id)).snapshot()
            // Each campaign sets up as many opponents as its definition lists.
            assertEquals(campaign.opponents, snapshot.enemies.size)
            // The LEGACY campaign shows one of the other mechanics as active, never LEGACY itself
            // or null; every other campaign shows its own.
            if (campaign.mechanic == CampaignMechanic.LEGACY) {
                assertTrue(snapshot.activeMechanic !in listOf(null, CampaignMechanic.LEGACY))
            } else {
                assertEquals(campaign.mechanic, snapshot.activeMechanic)
            }
        }
        // The fog test below expects this opponent name in the bot's message.
        assertEquals("Нимфаэль", campaign(5).snapshot().enemies.first().profile.name)
    }

    @Test
    fun monsoonDriftsPlayerShipWithTheWind() {
        val game = campaign(1, listOf(ship(1, Cell(4, 4), shape = ShipShape.SINGLE)))
        assertTrue(game.snapshot().windDirection != null)
        game.endRound()
        val wind = game.snapshot().windDirection!!
        // The wind is read after the round, and the ship moves one step by its deltas: from
        // Cell(4, 4), rowDelta 0 and colDelta 1 would give Cell(4, 5).
        assertEquals(setOf(Cell(4 + wind.rowDelta, 4 + wind.colDelta)), game.playerShip(1))
    }

    @Test
    fun inkCloudCoversHitForTwoRounds() {
        val game = campaign(2)
        val target = game.longShipCell()
        assertTrue(game.playerShoot(0, target).hit)
        // The cloud is the 3 by 3 block around the hit; filtering allCells cuts it at the board
        // edge.
        val cloud = allCells(10).filter { abs(it.row - target.row) <= 1 && abs(it.col - target.col) <= 1 }
        assertEquals(cloud.toSet(), game.hazardCells(CampaignHazard.INK))
        // Other cloud cells cannot be shot.
        assertEquals("Чернильное облако закрывает клетку.", game.playerShoot(0, cloud.first { it != target }).message)
        repeat(2) { game.endRound() }
        // After two rounds the cloud is whole; the third endRound clears it.
        assertEquals(cloud.size, game.hazardCells(CampaignHazard.INK).size)
        game.endRound()
        assertTrue(game.hazardCells(CampaignHazard.INK).isEmpty())
    }

    @Test
    fun sharkShotScaresSharkAndSpendsTurn() {
        val game = campaign(3)
        val sharks = game.hazardCells(CampaignHazard.SHARK)
        assertEquals(2, sharks.size)
        val result = game.playerShoot(0, sharks.first())
        assertTrue(result.accepted && result.consumesTurn && !result.hit)
        // Shooting a shark uses the turn and scores no hit. It removes that shark only and records
        // a MISS on the cell.
        assertEquals(sharks - sharks.first(), game.hazardCells(CampaignHazard.SHARK))
        assertEquals(AttackKind.MISS, game.snapshot().enemies.first().attacks[sharks.first()])
    }

    @Test
    fun iceBlockadeFreezesWaterOnEvenRounds() {
        val game = campaign(4)
        game.endRound()
        // After round 1 one water cell has frozen; ending round 2 leaves the count at one.
        assertEquals(1, game.terrain.values.count { it == Terrain.ICEBERG })
        game.endRound()
        assertEquals(1, game.terrain.values.count { it == Terrain.ICEBERG })
    }

    @Test
    fun livingFogBlocksShotsForPlayerAndBots() {
        val game = campaign(5)
        val fog = game.hazardCells(CampaignHazard.FOG)
        // Campaign 5 spreads 16 fog cells.
        assertEquals(16, fog.size)
        assertEquals("Живой туман не даёт прицелиться.", game.playerShoot(0, fog.first()).message)
        // With only fog cells left the bot has no target and says so by name.
        game.leaveOnly(*fog.toTypedArray())
        assertEquals("У Нимфаэль закончились цели.", game.botTurn(0)!!.message)
    }

    @Test
    fun orcRageGivesTwoShotsForOneTurnAfterAHit() {
        val game = campaign(6)
        // A player hit starts the rage.
        game.playerShoot(0, game.longShipCell())
        game.beginEnemyTurn()
        // One botTurn call fires two shots while the rage lasts; the next call fires only one.
        game.botTurn(0)
        assertEquals(2, game.playerAttacks.size)
        game.botTurn(0)
        assertEquals(3, game.playerAttacks.size)
    }

    @Test
    fun ghostShipTeleportsAfterAHit() {
        val game = campaign(7)
        val before = game.enemyCells()
        val target = game.longShipCell()
        val result = game.playerShoot(0, target)
        assertTrue(result.hit && result.ghostTeleported)
        // After the hit the ship moves, so its revealed cells change and the hit cell leaves the
        // opponent's attack map.
        assertNotEquals(before, game.enemyCells())
        assertFalse(target in game.snapshot().enemies.first().attacks)
    }

    @Test
    fun tideHeartPullsShipsToTheCentre() {
        val game = campaign(8, listOf(ship(1, Cell(0, 0), shape = ShipShape.SINGLE)))
        game.endRound()
        // From the corner the ship takes one diagonal step toward the centre.
        assertEquals(setOf(Cell(1, 1)), game.playerShip(1))
    }

    @Test
    fun dragonFireMarksZoneOnRoundThreeAndBurnsIt() {
        // A four-cell row in row 4, columns 2..5.
        val game = campaign(9, listOf(ship(1, *Array(4) { Cell(4, it + 2) })))
        game.endRound()
        // There is no fire after round 1; after round 2 a zone of 9 cells is marked.
        assertTrue(game.hazardCells(CampaignHazard.FIRE).isEmpty())
        game.endRound()
        val fire = game.hazardCells(CampaignHazard.FIRE)
        assertEquals(9, fire.size)
        game.endRound()
        val hits = game.playerShips.single().hits
        // The next endRound burns the zone: every hit lies inside it, and the marks are cleared.
        assertTrue(hits.isNotEmpty() && fire.containsAll(hits))
        assertTrue(game.hazardCells(CampaignHazard.FIRE).isEmpty())
    }

    @Test
    fun legacySwitchesMechanicEveryThirdRound() {
        val game = campaign(10)
        val first = game.snapshot().activeMechanic
        game.endRound()
        assertEquals(first, game.snapshot().activeMechanic)
        game.endRound()
        // The mechanic holds through round 2 and changes after the next endRound, which logs a
        // line with the legacy title.
        assertNotEquals(first, game.snapshot().activeMechanic)
        assertTrue(game.snapshot().log.any { it.startsWith("Трон Архипелага") })
    }

    @Test
    fun icebergDriftsAndWhirlpoolPullsEachRound() {
        val iceberg = game(terrain = water(8, Cell(7, 7) to Terrain.ICEBERG))
        iceberg.endRound()
        // The corner iceberg moves to a neighbouring cell.
        assertTrue(iceberg.terrain.filterValues { it == Terrain.ICEBERG }.keys.single() in Cell(7, 7).neighbors(8))

        // An L-shaped ship, Cell(2, 2) to Cell(2, 4) with a foot at Cell(3, 4), beside a whirlpool
        // at Cell(4, 4).
        val hook = ship(1, Cell(2, 2), Cell(2, 3), Cell(2, 4), Cell(3, 4), shape = ShipShape.L_SHAPED)
        val whirlpool = game(listOf(hook), terrain = water(8, Cell(4, 4) to Terrain.WHIRLPOOL))
        repeat(3) { whirlpool.endRound() }
        // After three rounds every cell has moved one row and one column toward the whirlpool,
        // Cell(2, 2) to Cell(3, 3), without turning.
        assertEquals(setOf(Cell(3, 3), Cell(3, 4), Cell(3, 5), Cell(4, 5)), whirlpool.playerShip(1))
    }
}
