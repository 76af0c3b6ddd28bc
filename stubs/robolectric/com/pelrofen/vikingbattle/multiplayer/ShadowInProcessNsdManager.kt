package com.pelrofen.vikingbattle.multiplayer

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowNsdManager

/**
 * Stand-in for Android's network service discovery under Robolectric (test-only shadow of
 * NsdManager, registered with @Config(shadows = ...)). Robolectric's own shadow only records the
 * listeners; this one does the work in-process: a registered service is announced to every
 * discovery of its type, and a found service resolves to this machine (loopback) on the port it
 * was registered with, so a host and a guest meet over loopback sockets.
 */
@Implements(NsdManager::class)
class ShadowInProcessNsdManager : ShadowNsdManager() {
    @Implementation
    override fun registerService(serviceInfo: NsdServiceInfo, protocolType: Int, listener: NsdManager.RegistrationListener) {
        val info = NsdServiceInfo().apply {
            serviceName = serviceInfo.serviceName
            serviceType = serviceInfo.serviceType
            port = serviceInfo.port
        }
        val finders = synchronized(lock) {
            registered[listener] = info
            discoveries.filterValues { sameType(it, info.serviceType) }.keys.toList()
        }
        listener.onServiceRegistered(info)
        finders.forEach { it.onServiceFound(info) }
    }

    @Implementation
    override fun unregisterService(listener: NsdManager.RegistrationListener) {
        val (info, finders) = synchronized(lock) {
            val info = registered.remove(listener) ?: throw IllegalArgumentException("listener not registered")
            info to discoveries.filterValues { sameType(it, info.serviceType) }.keys.toList()
        }
        listener.onServiceUnregistered(info)
        finders.forEach { it.onServiceLost(info) }
    }

    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        val found = synchronized(lock) {
            discoveries[listener] = serviceType
            registered.values.filter { sameType(it.serviceType, serviceType) }
        }
        listener.onDiscoveryStarted(serviceType)
        found.forEach { listener.onServiceFound(it) }
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        val serviceType = synchronized(lock) { discoveries.remove(listener) }
            ?: throw IllegalArgumentException("listener not registered")
        listener.onDiscoveryStopped(serviceType)
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val info = synchronized(lock) {
            registered.values.firstOrNull {
                it.serviceName == serviceInfo.serviceName && sameType(it.serviceType, serviceInfo.serviceType)
            }
        }
        if (info == null) {
            listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
            return
        }
        listener.onServiceResolved(NsdServiceInfo().apply {
            serviceName = info.serviceName
            serviceType = info.serviceType
            port = info.port
            @Suppress("DEPRECATION")
            host = InetAddress.getLoopbackAddress()
        })
    }

    companion object {
        private val lock = Any()
        private val registered = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val discoveries = LinkedHashMap<NsdManager.DiscoveryListener, String>()

        // NSD reports types with and without the trailing dot.
        private fun sameType(first: String?, second: String?) = first?.trim('.') == second?.trim('.')

        @Resetter
        @JvmStatic
        fun resetInProcess() {
            synchronized(lock) {
                registered.clear()
                discoveries.clear()
            }
        }
    }
}
