package com.pelrofen.vikingbattle.ui.multiplayer

import com.pelrofen.vikingbattle.multiplayer.GameConnection

/** Бесконечно собирает входящие сообщения хоста на стороне гостя. */
class GuestIncomingBlock(
    private val connection: GameConnection,
    private val model: MultiplayerViewModel,
) {
    /**
     * Suspends while the host's message flow runs. It returns only if that flow completes or
     * throws.
     */
    suspend operator fun invoke(): Nothing = connection.incoming.collect(GuestMessageCollector(model))
}
