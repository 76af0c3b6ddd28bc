/*
 * Watches one guest's connection for disconnect events and hands each one to a collector bound to
 * that guest, so the failure message can name them.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import com.pelrofen.vikingbattle.multiplayer.GameConnection

/** Следит за отключением гостя на стороне хоста. */
class HostDisconnectBlock(
    private val connection: GameConnection,
    private val model: MultiplayerViewModel,
    private val peer: HostPeer,
) {
    /**
     * The return type is Nothing, so this returns only by throwing, for example when the enclosing
     * coroutine is cancelled.
     */
    suspend operator fun invoke(): Nothing =
        connection.disconnected.collect(HostDisconnectCollector(model, peer))
}
