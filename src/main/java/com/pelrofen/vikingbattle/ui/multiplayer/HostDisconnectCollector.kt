package com.pelrofen.vikingbattle.ui.multiplayer

import kotlinx.coroutines.flow.FlowCollector

/** Завершает игру с ошибкой, когда гость отключается. */
class HostDisconnectCollector(
    private val model: MultiplayerViewModel,
    private val peer: HostPeer,
) : FlowCollector<Unit> {
    /**
     * Every disconnect signal ends the game, whatever the current phase.
     */
    override suspend fun emit(value: Unit) {
        model.fail("${peer.name} отключился.")
    }
}
