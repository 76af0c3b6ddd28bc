/*
 * Sends one guest the opening message, built from its player number and the model's seed, board
 * size and opponent count; a failure becomes a game failure instead of propagating.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import com.pelrofen.vikingbattle.multiplayer.GameConnection
import com.pelrofen.vikingbattle.multiplayer.MultiplayerProtocol

/** Отправляет гостю приветствие с параметрами партии; при ошибке завершает игру. */
class HostWelcomeBlock(
    private val connection: GameConnection,
    private val playerId: Int,
    private val model: MultiplayerViewModel,
) {
    suspend operator fun invoke() {
        // runCatching wraps both encoding and sending, so an exception from either reports the
        // same connection-data error.
        runCatching {
            connection.send(
                MultiplayerProtocol.encodeWelcome(playerId, model.seed, model.boardSize, model.opponentCount)
            )
        }.onFailure { model.fail("Не удалось отправить данные подключения.") }
    }
}
