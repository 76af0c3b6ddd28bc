/*
 * Flow collector that passes each host message string, in arrival order, to the view model's guest
 * handler.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import kotlinx.coroutines.flow.FlowCollector

/** Передаёт каждое сообщение хоста обработчику гостя. */
class GuestMessageCollector(private val model: MultiplayerViewModel) : FlowCollector<String> {
    /**
     * Collection is sequential, so the next message waits until handleGuestMessage returns.
     */
    override suspend fun emit(value: String) {
        model.handleGuestMessage(value)
    }
}
