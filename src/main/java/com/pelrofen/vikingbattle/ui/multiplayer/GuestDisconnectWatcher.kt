package com.pelrofen.vikingbattle.ui.multiplayer

import com.pelrofen.vikingbattle.multiplayer.GameConnection

/**
 * Forwards every disconnect event from connection to a collector bound to model.
 */
internal class GuestDisconnectWatcher(
    private val connection: GameConnection,
    private val model: MultiplayerViewModel,
) {
    // Collecting a SharedFlow never completes; this runs until the scope is cancelled.
    suspend fun run() {
        connection.disconnected.collect(HostDisconnectedCollector(model))
    }
}
