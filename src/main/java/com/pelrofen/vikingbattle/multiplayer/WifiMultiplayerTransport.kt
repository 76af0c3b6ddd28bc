/*
 * Lets two devices on the same local network find each other and open a TCP game link. The hosting
 * side opens a server socket on a system-chosen port and advertises it through DNS-SD network
 * service discovery. The joining side browses for that service type, resolves each find to a host
 * and port, and reports a name-sorted list through the callback. The host calls startHosting and
 * then acceptNext; the joiner calls startDiscovery and then join with a listed entry. Both sides
 * wrap the socket streams in SocketGameConnection, and close tears down discovery, hosting and the
 * cached list.
 */
package com.pelrofen.vikingbattle.multiplayer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WifiMultiplayerTransport(
    context: Context,
    private val onServicesChanged: (List<WifiGameService>) -> Unit
) {
    private val nsdManager = context.applicationContext.getSystemService(NsdManager::class.java)!!
    /**
     * Keyed by resolved service name, so a service resolved again replaces its earlier entry
     * rather than adding a duplicate.
     */
    private val services = ConcurrentHashMap<String, WifiGameService>()
    private var serverSocket: ServerSocket? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    suspend fun startHosting() = withContext(Dispatchers.IO) {
        // Closes any previous socket and withdraws its advertisement, so repeated calls never
        // leave two servers advertised.
        stopHosting()
        // Port 0 lets the system pick a free port.
        val socket = ServerSocket(0)
        serverSocket = socket
        // The advertised port must be read back from the socket, because port 0 only picks one at
        // bind time.
        registerService(socket.localPort)
    }

    suspend fun acceptNext(): GameConnection = withContext(Dispatchers.IO) {
        val socket = serverSocket ?: throw IllegalStateException("Wi-Fi сервер не запущен.")
        // Blocks until one client connects; the server socket stays open, so later calls can
        // accept further clients until stopHosting closes it.
        val client = socket.accept()
        SocketGameConnection(
            input = client.getInputStream(),
            output = client.getOutputStream(),
            closeAction = { client.close() }
        )
    }

    fun stopHosting() {
        stopRegistration()
        // A failing close is ignored so the field is still cleared.
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    fun startDiscovery() {
        stopDiscovery()
        services.clear()
        // Tells the listener to drop any entries left from an earlier discovery run.
        onServicesChanged(emptyList())
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Clears the stored listener so a later startDiscovery starts fresh; the failing
                // stop call is swallowed.
                stopDiscovery()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit

                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        // A resolved service with no host address is skipped rather than listed.
                        val host = resolved.host?.hostAddress ?: return
                        services[resolved.serviceName] = WifiGameService(
                            name = resolved.serviceName,
                            host = host,
                            port = resolved.port
                        )
                        onServicesChanged(services.values.sortedBy { it.name })
                    }
                })
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                services.remove(serviceInfo.serviceName)
                onServicesChanged(services.values.sortedBy { it.name })
            }
        }
        // Stored before discovery starts so the failure callback's stopDiscovery can find it.
        discoveryListener = listener
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stopDiscovery() {
        val listener = discoveryListener ?: return
        // Cleared first so repeated calls, including from close, become no-ops.
        discoveryListener = null
        runCatching { nsdManager.stopServiceDiscovery(listener) }
    }

    suspend fun join(service: WifiGameService): GameConnection = withContext(Dispatchers.IO) {
        stopDiscovery()
        val socket = Socket()
        try {
            // Disables Nagle batching so small game messages go out at once.
            socket.tcpNoDelay = true
            // The timeout is 5,000 ms; on failure the half-open socket is closed and the exception
            // rethrown.
            socket.connect(InetSocketAddress(service.host, service.port), 5_000)
            SocketGameConnection(
                input = socket.getInputStream(),
                output = socket.getOutputStream(),
                closeAction = { socket.close() }
            )
        } catch (exception: Exception) {
            runCatching { socket.close() }
            throw exception
        }
    }

    fun close() {
        stopDiscovery()
        stopHosting()
        services.clear()
    }

    private fun registerService(port: Int) {
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = "Sea Battle PVP"
            serviceType = SERVICE_TYPE
            setPort(port)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        }
        registrationListener = listener
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    private fun stopRegistration() {
        val listener = registrationListener ?: return
        registrationListener = null
        runCatching { nsdManager.unregisterService(listener) }
    }

    companion object {
        /**
         * Host registration and joiner discovery must use this same type, or they never see each
         * other.
         */
        private const val SERVICE_TYPE = "_vikingbattle._tcp."
    }
}
