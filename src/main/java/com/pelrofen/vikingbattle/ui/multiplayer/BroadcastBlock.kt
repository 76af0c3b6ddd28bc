package com.pelrofen.vikingbattle.ui.multiplayer

/** Отправляет сообщение одному гостю; при ошибке завершает игру. */
class BroadcastBlock(
    private val peer: HostPeer,
    private val message: String,
    private val model: MultiplayerViewModel,
) {
    suspend operator fun invoke() {
        // A send failure to any single guest fails the whole game.
        runCatching { peer.connection.send(message) }
            .onFailure { model.fail("Не удалось отправить состояние игры.") }
    }
}
