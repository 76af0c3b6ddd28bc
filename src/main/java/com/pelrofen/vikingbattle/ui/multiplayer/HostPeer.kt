/*
 * Mutable per-peer record: fixed id and connection, a renamable name, an optional fleet, and a job
 * list.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import com.pelrofen.vikingbattle.domain.model.Ship
import com.pelrofen.vikingbattle.multiplayer.GameConnection
import kotlinx.coroutines.Job

class HostPeer(
    val playerId: Int,
    var name: String,
    val connection: GameConnection,
) {
    /**
     * Starts null until something assigns a fleet.
     */
    var fleet: List<Ship>? = null
    val jobs = mutableListOf<Job>()
}
