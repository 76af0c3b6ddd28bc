/*
 * A live game link: text messages in and out, plus a disconnect signal.
 */
package com.pelrofen.vikingbattle.multiplayer

import kotlinx.coroutines.flow.SharedFlow

interface GameConnection {
    val incoming: SharedFlow<String>
    val disconnected: SharedFlow<Unit>

    suspend fun send(message: String)
    fun close()
}
