/*
 * Wraps a pair of byte streams as a line-based GameConnection: each sent message becomes one UTF-8
 * line, and each received line is emitted to incoming. A background coroutine reads until the
 * stream ends or fails, then calls close. close acts only once: it closes the writer, runs
 * closeAction, cancels the reader and signals disconnected.
 */
package com.pelrofen.vikingbattle.multiplayer

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SocketGameConnection(
    private val input: InputStream,
    output: OutputStream,
    private val closeAction: () -> Unit,
) : GameConnection {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val writer = BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8))
    private val closed = AtomicBoolean(false)
    private val sendMutex = Mutex()

    /**
     * Reading starts only once a collector is there, so the first lines (the host's welcome) are
     * not lost; with a collector, the reader waits once 32 lines are buffered.
     */
    private val _incoming = MutableSharedFlow<String>(extraBufferCapacity = 32)
    /**
     * replay = 1 keeps the disconnect signal for collectors that subscribe after close has run,
     * and the extra buffer slot lets tryEmit in close succeed without suspending.
     */
    private val _disconnected = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1)

    override val incoming: SharedFlow<String> = _incoming.asSharedFlow()
    override val disconnected: SharedFlow<Unit> = _disconnected.asSharedFlow()

    init {
        scope.launch {
            try {
                _incoming.subscriptionCount.first { it > 0 }
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    reader.lineSequence().forEach { line ->
                        _incoming.emit(line)
                    }
                }
            } catch (_: Exception) {
                // Read failures simply end the connection.
            } finally {
                // Also reached on a normal end of stream, so the peer hanging up marks this side
                // closed too.
                close()
            }
        }
    }

    override suspend fun send(message: String) {
        check(!closed.get()) { "Соединение закрыто." }
        withContext(Dispatchers.IO) {
            // The mutex keeps lines from concurrent senders whole, because write, newline and
            // flush happen as one unit.
            sendMutex.withLock {
                writer.write(message)
                writer.newLine()
                writer.flush()
            }
        }
    }

    override fun close() {
        // Repeat calls, including the one from the reader's finally block, return at once, so the
        // cleanup runs once.
        if (!closed.compareAndSet(false, true)) return
        runCatching { writer.close() }
        runCatching { closeAction() }
        scope.cancel()
        // Emitted last, after the writer, closeAction and the reader have been dealt with.
        _disconnected.tryEmit(Unit)
    }
}
