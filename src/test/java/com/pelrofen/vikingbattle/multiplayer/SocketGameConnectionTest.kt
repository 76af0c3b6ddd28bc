/*
 * Checks that SocketGameConnection keeps lines read from its input stream until a collector
 * subscribes, and then reports the end of that stream. The close callback given to the constructor
 * must also have run by the time disconnected emits.
 */
package com.pelrofen.vikingbattle.multiplayer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

class SocketGameConnectionTest {
    @Test
    fun linesThatArriveBeforeAnyoneListensAreKeptAndTheEndIsReported() = runBlocking {
        var closed = false
        val connection = SocketGameConnection(
            ByteArrayInputStream("welcome\nlobby\n".toByteArray()),
            ByteArrayOutputStream(),
        ) { closed = true }
        // The host's welcome is already waiting when the guest starts to listen.
        delay(200)
        withTimeout(5_000) {
            assertEquals(listOf("welcome", "lobby"), connection.incoming.take(2).toList())
            // The in-memory stream ends after its two lines, so disconnected should emit with no
            // further input.
            connection.disconnected.first()
        }
        assertEquals(true, closed)
    }
}
