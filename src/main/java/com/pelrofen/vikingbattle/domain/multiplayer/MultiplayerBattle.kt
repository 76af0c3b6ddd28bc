/*
 * Runs a turn-based sea battle among several players on one shared board. attack checks the move
 * and records a hit or miss against the target. On a hit it replaces the struck ship and may
 * declare a winner; on a miss it passes the turn. Fleets and per-target attack marks are indexed
 * by player id and change only through attack. publicState and ownShipSnapshots read that state to
 * build views.
 */
package com.pelrofen.vikingbattle.domain.multiplayer

import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Ship
import com.pelrofen.vikingbattle.domain.model.ShipSnapshot
import com.pelrofen.vikingbattle.domain.model.Terrain

class MultiplayerBattle(
    val boardSize: Int,
    val terrain: Map<Cell, Terrain>,
    private val playerNames: List<String>,
    playerFleets: List<List<Ship>>,
    firstPlayerId: Int = 0
) {
    /**
     * Copies every fleet into a mutable list, so attacks can replace a struck ship in place.
     */
    private val fleets = playerFleets.map { it.toMutableList() }.toMutableList()
    /**
     * Marks per target player: attacksAgainst[t] holds each cell already fired at t, whoever fired
     * it.
     */
    private val attacksAgainst = List(fleets.size) { mutableMapOf<Cell, AttackKind>() }

    var turnPlayerId: Int = firstPlayerId
        private set

    var winnerId: Int? = null
        private set

    private var lastAttack: PvpAttackInfo? = null

    fun attack(
        attackerId: Int,
        targetId: Int,
        cell: Cell
    ): PvpAttackResult? {
        // Any invalid move returns null and changes nothing: the game is over, it is the wrong
        // turn, the player targets themselves, a player is unknown or eliminated, the cell is off
        // the board or not water, or it was already fired at for this target.
        if (winnerId != null) return null
        if (attackerId != turnPlayerId) return null
        if (attackerId == targetId) return null
        if (attackerId !in fleets.indices || targetId !in fleets.indices) return null
        if (isEliminated(attackerId) || isEliminated(targetId)) return null
        if (!cell.isInside(boardSize) || terrain[cell] != Terrain.WATER) return null
        if (cell in attacksAgainst[targetId]) return null

        val targetFleet = fleets[targetId]
        val ship = targetFleet.firstOrNull { cell in it.cells }

        // A miss passes the turn to the next surviving player.
        if (ship == null) {
            attacksAgainst[targetId][cell] = AttackKind.MISS
            val info = PvpAttackInfo(
                attackerId = attackerId,
                targetId = targetId,
                cell = cell,
                hit = false,
                sunkShipName = null
            )
            lastAttack = info
            advanceTurnFrom(attackerId)
            return PvpAttackResult(false, null, winnerId, info)
        }

        attacksAgainst[targetId][cell] = AttackKind.HIT
        // Read before the update, so the name is reported only on the hit that turns the ship from
        // afloat to sunk.
        val wasSunk = ship.isSunk
        val updatedShip = ship.copy(hits = ship.hits + cell)
        // Ships are replaced rather than changed, so the fleet is rebuilt with the updated copy
        // swapped in by id.
        fleets[targetId] = targetFleet.map { other ->
            if (other.id == updatedShip.id) updatedShip else other
        }.toMutableList()

        val sunkShipName = if (!wasSunk && updatedShip.isSunk) updatedShip.name else null
        val info = PvpAttackInfo(
            attackerId = attackerId,
            targetId = targetId,
            cell = cell,
            hit = true,
            sunkShipName = sunkShipName
        )
        lastAttack = info

        // A hit keeps the turn. The game ends once only one fleet still has a ship afloat.
        val alivePlayers = fleets.indices.filter { !isEliminated(it) }
        if (alivePlayers.size == 1) {
            winnerId = alivePlayers.single()
        } else if (isEliminated(turnPlayerId)) {
            advanceTurnFrom(turnPlayerId)
        }

        return PvpAttackResult(
            true,
            info.sunkShipName,
            winnerId,
            info
        )
    }

    /**
     * An unknown id gives an empty fleet instead of throwing.
     */
    fun fleetFor(playerId: Int): List<Ship> = fleets.getOrElse(playerId) { emptyList() }

    /**
     * sunkCells exposes the full outline of sunk ships, while attacks holds only the cells fired
     * at.
     */
    fun publicState(message: String = ""): PvpPublicState = PvpPublicState(
        boardSize = boardSize,
        turnPlayerId = turnPlayerId,
        players = fleets.indices.map { id ->
            PvpPublicPlayer(
                id = id,
                name = playerNames[id],
                aliveShips = fleets[id].count { !it.isSunk },
                totalShips = fleets[id].size,
                attacks = attacksAgainst[id].toMap(),
                sunkCells = fleets[id].filter { it.isSunk }.flatMap { it.cells }.toSet()
            )
        },
        winnerId = winnerId,
        lastAttack = lastAttack,
        message = message
    )

    fun ownShipSnapshots(playerId: Int): List<ShipSnapshot> = fleetFor(playerId).map { ship ->
        ShipSnapshot(
            id = ship.id,
            name = ship.name,
            shape = ship.shape,
            cells = ship.cells,
            hits = ship.hits,
            isSunk = ship.isSunk
        )
    }

    /**
     * Steps around the players from playerId. With 3 players, starting at 2 it checks 0, then 1,
     * then 2, and takes the first one not eliminated. If none qualifies, turnPlayerId is left
     * unchanged.
     */
    private fun advanceTurnFrom(playerId: Int) {
        var next = playerId
        repeat(fleets.size) {
            next = (next + 1) % fleets.size
            if (!isEliminated(next)) {
                turnPlayerId = next
                return
            }
        }
    }

    /**
     * A player counts as eliminated when all their ships are sunk, and also when their fleet is
     * empty.
     */
    private fun isEliminated(playerId: Int): Boolean =
        fleets.getOrElse(playerId) { emptyList() }.all { it.isSunk }
}
