/*
 * Wraps the Bluetooth adapter for two-player games over RFCOMM. The host calls startHosting, then
 * acceptNext for a peer, while the joiner calls join on a bonded peer. Both sides wrap the
 * connected socket's streams in a SocketGameConnection. The server socket is the only mutable
 * state; stopHosting or close releases it.
 */
package com.pelrofen.vikingbattle.multiplayer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BluetoothMultiplayerTransport(context: Context) {
    /**
     * Null when the system has no Bluetooth manager or adapter; bondedPeers, startHosting and join
     * check for this.
     */
    private val adapter: BluetoothAdapter? =
        context.applicationContext.getSystemService(BluetoothManager::class.java)?.adapter

    private var serverSocket: android.bluetooth.BluetoothServerSocket? = null

    val isAvailable: Boolean get() = adapter != null
    val isEnabled: Boolean get() = adapter?.isEnabled == true

    @SuppressLint("MissingPermission")
    fun bondedPeers(): List<BluetoothPeer> {
        // Any failure, such as a missing permission, gives an empty list; an unnamed device is
        // listed under its address.
        return runCatching {
            adapter?.bondedDevices
                ?.map { BluetoothPeer(name = it.name ?: it.address, address = it.address) }
                ?.sortedBy { it.name }
                .orEmpty()
        }.getOrDefault(emptyList())
    }

    @SuppressLint("MissingPermission")
    suspend fun startHosting() = withContext(Dispatchers.IO) {
        val bluetoothAdapter = adapter ?: throw IOException("Bluetooth недоступен.")
        if (!bluetoothAdapter.isEnabled) throw IOException("Включите Bluetooth.")
        // Closes an earlier listener so repeated calls leave no stale server socket open.
        runCatching { serverSocket?.close() }
        serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID)
    }

    suspend fun acceptNext(): GameConnection = withContext(Dispatchers.IO) {
        val server = serverSocket ?: throw IOException("Bluetooth сервер не запущен.")
        // Blocks on the IO dispatcher until a peer connects; closing the server from stopHosting
        // ends the wait with an exception.
        val socket = server.accept()
        SocketGameConnection(
            socket.inputStream,
            socket.outputStream,
            { socket.close() }
        )
    }

    fun stopHosting() {
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    @SuppressLint("MissingPermission")
    suspend fun join(peer: BluetoothPeer): GameConnection = withContext(Dispatchers.IO) {
        val bluetoothAdapter = adapter ?: throw IOException("Bluetooth недоступен.")
        if (!bluetoothAdapter.isEnabled) throw IOException("Включите Bluetooth.")
        val device = bluetoothAdapter.getRemoteDevice(peer.address)
        // An active discovery scan slows connecting, so it is stopped first; errors are ignored.
        runCatching { bluetoothAdapter.cancelDiscovery() }
        val socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID)
        try {
            socket.connect()
            SocketGameConnection(socket.inputStream, socket.outputStream) { socket.close() }
        } catch (error: Exception) {
            // A failed attempt still closes its socket before the error propagates.
            runCatching { socket.close() }
            throw error
        }
    }

    fun close() = stopHosting()

    companion object {
        private const val SERVICE_NAME = "Sea Battle PVP"
        private val SERVICE_UUID: UUID = UUID.fromString("8f0f1f1e-6c75-4ff5-9b44-0d8a1fe8a5b8")
    }
}
