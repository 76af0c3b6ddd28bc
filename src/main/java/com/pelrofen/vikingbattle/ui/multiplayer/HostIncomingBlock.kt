/*
 * Routes every message string from one guest's connection to the host handler, paired with that
 * guest's peer so the handler knows the sender.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import com.pelrofen.vikingbattle.multiplayer.GameConnection

/** Бесконечно собирает входящие сообщения гостя на стороне хоста. */
class HostIncomingBlock(
    private val connection: GameConnection,
    private val model: MultiplayerViewModel,
    private val peer: HostPeer,
) {
    /**
     * The return type is Nothing, so collection ends only by an exception, such as cancellation of
     * the coroutine running it.
     */
    suspend operator fun invoke(): Nothing =
        connection.incoming.collect(HostIncomingCollector(model, peer))
}
