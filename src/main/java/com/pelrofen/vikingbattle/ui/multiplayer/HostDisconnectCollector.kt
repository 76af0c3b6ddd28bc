package com.pelrofen.vikingbattle.ui.multiplayer

import kotlinx.coroutines.flow.FlowCollector

/** Завершает игру с ошибкой, когда гость отключается. */
class HostDisconnectCollector(
    private val model: MultiplayerViewModel,
    private val peer: HostPeer,
) : FlowCollector<Unit> {
    /**
     * A disconnect ends the game with an error unless the match has already ended, so a player
     * leaving the result does not turn it into an error for the others.
     */
    override suspend fun emit(value: Unit) {
        if (model._state.value.phase == MultiplayerPhase.FINISHED) return
        model.fail("${peer.name} отключился.")
    }
}
