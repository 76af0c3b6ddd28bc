/*
 * Flow collector bound to one guest that hands each incoming string, together with that guest's
 * peer, to the host handler.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import kotlinx.coroutines.flow.FlowCollector

/** Передаёт каждое сообщение гостя обработчику хоста. */
class HostIncomingCollector(
    private val model: MultiplayerViewModel,
    private val peer: HostPeer,
) : FlowCollector<String> {
    /**
     * Messages are handled one at a time; the next one waits until handleHostMessage returns.
     */
    override suspend fun emit(value: String) {
        model.handleHostMessage(peer, value)
    }
}
