/*
 * Converts multiplayer messages to and from JSON strings with org.json, using one encode/decode
 * pair per message kind; the lobby message has only an encoder. Every message carries a "type"
 * field set to one of the constants below. Each decoder checks that field first and returns null
 * when it does not match, so a receiver can try several decoders on one incoming string. Decoders
 * wrap parsing in runCatching, so malformed JSON, missing required keys or unknown enum names also
 * yield null instead of throwing. Cells travel either as two-element [row, col] arrays or as
 * separate row and col fields, depending on the message.
 */
package com.pelrofen.vikingbattle.multiplayer

import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Ship
import com.pelrofen.vikingbattle.domain.model.ShipShape
import com.pelrofen.vikingbattle.domain.multiplayer.PvpAttackInfo
import com.pelrofen.vikingbattle.domain.multiplayer.PvpPublicPlayer
import com.pelrofen.vikingbattle.domain.multiplayer.PvpPublicState
import org.json.JSONArray
import org.json.JSONObject

object MultiplayerProtocol {
    /**
     * Only the welcome message carries and checks this version; the other messages are sent
     * without it.
     */
    const val VERSION = 1

    const val WELCOME = "welcome"
    const val PLAYER_NAME = "player_name"
    const val LOBBY = "lobby"
    const val FLEET = "fleet"
    const val ATTACK = "attack"
    const val STATE = "state"

    fun encodeWelcome(playerId: Int, seed: Long, boardSize: Int, opponentCount: Int): String =
        JSONObject()
            .put("type", WELCOME)
            .put("version", VERSION)
            .put("playerId", playerId)
            .put("seed", seed)
            .put("boardSize", boardSize)
            .put("opponentCount", opponentCount)
            .toString()

    fun decodeWelcome(message: String): WelcomeMessage? = runCatching {
        val json = JSONObject(message)
        // Because runCatching is inline, this return leaves decodeWelcome itself with null. optInt
        // gives 0 for a missing version, so a welcome message without one is rejected.
        if (json.optString("type") != WELCOME || json.optInt("version") != VERSION) return null
        WelcomeMessage(
            playerId = json.getInt("playerId"),
            seed = json.getLong("seed"),
            boardSize = json.getInt("boardSize"),
            opponentCount = json.getInt("opponentCount"),
        )
    }.getOrNull()

    fun encodeLobby(connected: Int, total: Int): String =
        JSONObject()
            .put("type", LOBBY)
            .put("connected", connected)
            .put("total", total)
            .toString()

    fun encodePlayerName(name: String): String =
        JSONObject()
            .put("type", PLAYER_NAME)
            .put("name", name)
            .toString()

    fun decodePlayerName(message: String): String? = runCatching {
        val json = JSONObject(message)
        if (json.optString("type") != PLAYER_NAME) return null
        // The name is trimmed and then cut to its first 20 characters, and a blank or missing name
        // gives null. For example, "  Ragnar  " decodes as "Ragnar", and "   " decodes as null.
        json.optString("name", "").trim().take(20).takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun encodeFleet(ships: List<Ship>): String {
        val shipsJson = JSONArray()
        ships.forEach { ship ->
            val cells = JSONArray()
            // Cells are sorted by row and then by column, so the same ship always encodes to the
            // same string whatever the order of its cell collection. For example, cells (2,1),
            // (1,3) and (1,0) are written as [[1,0],[1,3],[2,1]].
            ship.cells.sortedWith(compareBy<Cell> { it.row }.thenBy { it.col }).forEach { cell ->
                cells.put(JSONArray().put(cell.row).put(cell.col))
            }
            shipsJson.put(
                JSONObject()
                    .put("id", ship.id)
                    .put("name", ship.name)
                    .put("shape", ship.shape.name)
                    .put("cells", cells)
            )
        }
        return JSONObject()
            .put("type", FLEET)
            .put("ships", shipsJson)
            .toString()
    }

    fun decodeFleet(message: String): List<Ship>? = runCatching {
        val json = JSONObject(message)
        if (json.optString("type") != FLEET) return null
        val shipsJson = json.getJSONArray("ships")
        // The list is pre-sized to the ship count. Any bad ship entry fails the whole fleet rather
        // than being skipped.
        buildList(shipsJson.length()) {
            for (shipIndex in 0 until shipsJson.length()) {
                val ship = shipsJson.getJSONObject(shipIndex)
                val cellsJson = ship.getJSONArray("cells")
                // Cells are collected into a set, so repeated [row, col] pairs collapse into one.
                // Neither board bounds nor agreement with the shape is checked here.
                val cells = buildSet {
                    for (cellIndex in 0 until cellsJson.length()) {
                        val cell = cellsJson.getJSONArray(cellIndex)
                        add(Cell(cell.getInt(0), cell.getInt(1)))
                    }
                }
                add(
                    Ship(
                        id = ship.getInt("id"),
                        name = ship.getString("name"),
                        shape = ShipShape.valueOf(ship.getString("shape")),
                        cells = cells,
                    )
                )
            }
        }
    }.getOrNull()

    fun encodeAttack(targetId: Int, cell: Cell): String =
        JSONObject()
            .put("type", ATTACK)
            .put("targetId", targetId)
            .put("row", cell.row)
            .put("col", cell.col)
            .toString()

    fun decodeAttack(message: String): AttackMessage? = runCatching {
        val json = JSONObject(message)
        // Only the structure is validated; the target id and the cell are not range-checked by
        // this decoder.
        if (json.optString("type") != ATTACK) return null
        AttackMessage(
            targetId = json.getInt("targetId"),
            cell = Cell(json.getInt("row"), json.getInt("col")),
        )
    }.getOrNull()

    fun encodeState(state: PvpPublicState): String {
        val players = JSONArray()
        state.players.forEach { player ->
            val attacks = JSONArray()
            // Each attacked cell is written with the name of its AttackKind, which decodeState
            // reads back with AttackKind.valueOf.
            player.attacks.forEach { (cell, kind) ->
                attacks.put(
                    JSONObject()
                        .put("row", cell.row)
                        .put("col", cell.col)
                        .put("kind", kind.name)
                )
            }
            val sunkCells = JSONArray()
            player.sunkCells.forEach { cell ->
                sunkCells.put(JSONArray().put(cell.row).put(cell.col))
            }
            players.put(
                JSONObject()
                    .put("id", player.id)
                    .put("name", player.name)
                    .put("aliveShips", player.aliveShips)
                    .put("totalShips", player.totalShips)
                    .put("attacks", attacks)
                    .put("sunkCells", sunkCells)
            )
        }

        return JSONObject()
            .put("type", STATE)
            .put("boardSize", state.boardSize)
            .put("turnPlayerId", state.turnPlayerId)
            // -1 stands for "no winner yet"
            .put("winnerId", state.winnerId ?: -1)
            .put("message", state.message)
            .put("players", players)
            .apply {
                // The lastAttack key is left out entirely when there is no last attack.
                // decodeState reads it with optJSONObject, so a missing key turns back into null.
                state.lastAttack?.let { lastAttack ->
                    put(
                        "lastAttack",
                        JSONObject()
                            .put("attackerId", lastAttack.attackerId)
                            .put("targetId", lastAttack.targetId)
                            .put("row", lastAttack.cell.row)
                            .put("col", lastAttack.cell.col)
                            .put("hit", lastAttack.hit)
                            .put("sunkShipName", lastAttack.sunkShipName ?: JSONObject.NULL)
                    )
                }
            }
            .toString()
    }

    fun decodeState(message: String): PvpPublicState? = runCatching {
        val json = JSONObject(message)
        if (json.optString("type") != STATE) return null

        val playersJson = json.getJSONArray("players")
        val players = buildList(playersJson.length()) {
            for (playerIndex in 0 until playersJson.length()) {
                val player = playersJson.getJSONObject(playerIndex)
                val attacksJson = player.getJSONArray("attacks")
                // Attacks are rebuilt into a map keyed by cell, so if the same cell appears twice,
                // the later entry wins.
                val attacks = buildMap {
                    for (attackIndex in 0 until attacksJson.length()) {
                        val attack = attacksJson.getJSONObject(attackIndex)
                        put(
                            Cell(attack.getInt("row"), attack.getInt("col")),
                            AttackKind.valueOf(attack.getString("kind"))
                        )
                    }
                }
                val sunkCellsJson = player.getJSONArray("sunkCells")
                val sunkCells = buildSet {
                    for (cellIndex in 0 until sunkCellsJson.length()) {
                        val cell = sunkCellsJson.getJSONArray(cellIndex)
                        add(Cell(cell.getInt(0), cell.getInt(1)))
                    }
                }
                add(
                    PvpPublicPlayer(
                        id = player.getInt("id"),
                        name = player.getString("name"),
                        aliveShips = player.getInt("aliveShips"),
                        totalShips = player.getInt("totalShips"),
                        attacks = attacks,
                        sunkCells = sunkCells,
                    )
                )
            }
        }

        // optJSONObject returns null both when the key is absent and when its value is not a JSON
        // object.
        val lastAttackJson = json.optJSONObject("lastAttack")
        val lastAttack = lastAttackJson?.let {
            PvpAttackInfo(
                attackerId = it.getInt("attackerId"),
                targetId = it.getInt("targetId"),
                cell = Cell(it.getInt("row"), it.getInt("col")),
                hit = it.getBoolean("hit"),
                sunkShipName = if (it.isNull("sunkShipName")) null else it.getString("sunkShipName"),
            )
        }

        PvpPublicState(
            boardSize = json.getInt("boardSize"),
            turnPlayerId = json.getInt("turnPlayerId"),
            players = players,
            winnerId = json.optInt("winnerId", -1).takeIf { it >= 0 },
            lastAttack = lastAttack,
            message = json.optString("message"),
        )
    }.getOrNull()
}
