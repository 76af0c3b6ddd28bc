package com.pelrofen.vikingbattle.ui.multiplayer

import kotlinx.coroutines.flow.FlowCollector

/** Завершает игру с ошибкой, если хост отключился во время подключения или битвы. */
class HostDisconnectedCollector(private val model: MultiplayerViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // A disconnect in any phase other than BATTLE or CONNECTING is ignored and raises no
        // error.
        if (model._state.value.phase == MultiplayerPhase.BATTLE || model._state.value.phase == MultiplayerPhase.CONNECTING)
            model.fail("Хост отключился.")
    }
}
