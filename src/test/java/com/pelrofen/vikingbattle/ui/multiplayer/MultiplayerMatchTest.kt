package com.pelrofen.vikingbattle.ui.multiplayer

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.vikingbattle.VikingBattleApplication
import com.pelrofen.vikingbattle.domain.model.Terrain
import com.pelrofen.vikingbattle.multiplayer.ShadowInProcessNsdManager
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/** A host and a guest view model meet over Wi-Fi (in-process NSD, loopback sockets) and play. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowInProcessNsdManager::class])
class MultiplayerMatchTest {
    private val app = ApplicationProvider.getApplicationContext<VikingBattleApplication>()
    private val stores = List(3) { ViewModelStore() }
    private val hostStore = stores[0]
    private val guestStore = stores[1]
    private val host = model(hostStore)
    private val guest = model(guestStore)

    private fun model(store: ViewModelStore) =
        ViewModelProvider(store, MultiplayerViewModel.factory(app))[MultiplayerViewModel::class.java]

    /**
     * Clearing the models closes their sockets and cancels their pending progress writes, which
     * would otherwise hold up the process-wide DataStore for the next test.
     */
    @After
    fun clearModels() {
        stores.forEach { it.clear() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(4000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun startWifiMatch() {
        host.setPlayerName("Рагнар")
        guest.setPlayerName("Бьорн")
        host.startWifiHost()
        guest.startWifiDiscovery()
        waitFor("the hosted game") { guest.state.value.wifiGames.isNotEmpty() }
        val game = guest.state.value.wifiGames.single()
        assertEquals("127.0.0.1", game.host)
        guest.joinWifi(game)
        waitFor("the battle") { host.state.value.phase == MultiplayerPhase.BATTLE && guest.state.value.pvp != null }
    }

    @Test
    fun wifiMatchIsPlayedToTheEndAndRecorded() {
        // Both sides hand their results on to the one progress store of this process, which
        // outlives a test, so the figures are compared with those at the start.
        val progress = app.container.progressRepository.progress
        val before = runBlocking { progress.first().stats }
        startWifiMatch()
        val hostView = host.state.value.pvp!!
        val guestView = guest.state.value.pvp!!
        // Both fleets come from the shared seed on the same terrain; the host moves first.
        assertEquals(hostView.terrain, guestView.terrain)
        assertEquals(listOf("Рагнар", "Бьорн"), hostView.publicState.players.map { it.name })
        assertEquals(5, guestView.myShips.size)
        assertTrue(hostView.myTurn)
        assertFalse(guestView.myTurn)

        // A miss passes the turn.
        val guestCells = guestView.myShips.flatMap { it.cells }.toSet()
        host.shoot(hostView.terrain.keys.first { hostView.terrain[it] == Terrain.WATER && it !in guestCells })
        waitFor("the guest's turn") { guest.state.value.pvp!!.myTurn }
        assertFalse(host.state.value.pvp!!.myTurn)

        // Hits keep the turn until the host's fleet is gone.
        val hostCells = hostView.myShips.flatMap { it.cells }
        hostCells.forEachIndexed { index, cell ->
            guest.shoot(cell)
            waitFor("shot $index") { cell in guest.state.value.pvp!!.publicState.players[0].attacks }
            if (index < hostCells.lastIndex) assertTrue(guest.state.value.pvp!!.myTurn)
            // A cell shot again is not sent, so the guest is not left waiting for an answer.
            if (index == 0) guest.shoot(cell)
        }
        waitFor("the result") { host.state.value.phase == MultiplayerPhase.FINISHED && guest.state.value.phase == MultiplayerPhase.FINISHED }
        assertEquals("Вы победили!", guest.state.value.status)
        assertEquals(1, host.state.value.pvp!!.winnerId)

        waitFor("both results recorded") { runBlocking { progress.first().stats.pvpBattles == before.pvpBattles + 2 } }
        val stats = runBlocking { progress.first().stats }
        assertEquals(before.pvpWins + 1, stats.pvpWins)
        assertEquals(before.sunkShips + 5, stats.sunkShips)
        assertEquals(before.shots + hostCells.size + 1, stats.shots)
        assertEquals(before.hits + hostCells.size, stats.hits)

        // The guest leaving the result does not turn the host's result into an error.
        guestStore.clear()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertEquals(MultiplayerPhase.FINISHED, host.state.value.phase)
    }

    @Test
    fun hostSetsTwoOpponentsAndAGuestPicksItsTarget() {
        val third = model(stores[2])
        host.setOpponentCount(2)
        host.startWifiHost()
        for (joiner in listOf(guest, third)) {
            joiner.startWifiDiscovery()
            waitFor("the hosted game") { joiner.state.value.wifiGames.isNotEmpty() }
            joiner.joinWifi(joiner.state.value.wifiGames.single())
        }
        waitFor("the battle") { listOf(host, guest, third).all { it.state.value.phase == MultiplayerPhase.BATTLE } }
        assertEquals(listOf(0, 1, 2), host.state.value.pvp!!.publicState.players.map { it.id })

        // The host misses the first guest; the turn passes to id 1, who aims at the third player.
        val hostView = host.state.value.pvp!!
        val guestCells = guest.state.value.pvp!!.myShips.flatMap { it.cells }.toSet()
        host.shoot(hostView.terrain.keys.first { hostView.terrain[it] == Terrain.WATER && it !in guestCells })
        waitFor("the first guest's turn") { guest.state.value.pvp!!.myTurn }
        guest.selectTarget(2)
        val target = third.state.value.pvp!!.myShips.first().cells.first()
        guest.shoot(target)
        waitFor("the hit on the third player") { target in third.state.value.pvp!!.publicState.players[2].attacks }
        assertTrue(guest.state.value.pvp!!.myTurn)
    }

    @Test
    fun lostConnectionShowsErrorAndRetryReturnsToSetup() {
        startWifiMatch()
        hostStore.clear()
        waitFor("the error") { guest.state.value.phase == MultiplayerPhase.ERROR }
        assertEquals("Хост отключился.", guest.state.value.error)
        guest.resetSession()
        assertEquals(MultiplayerPhase.SETUP, guest.state.value.phase)
        assertEquals("Бьорн", guest.state.value.playerName)
    }

    @Test
    fun bluetoothHostAndGuestMeetAndStartTheMatch() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Драккар")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))

        guest.selectTransport(MultiplayerTransportKind.BLUETOOTH)
        val peer = guest.state.value.bluetoothPeers.single()
        assertEquals("Драккар", peer.name)
        host.startBluetoothHost()
        guest.joinBluetooth(peer)
        // Robolectric's RFCOMM sockets are pipes: the guest's socket and the one the host's server
        // accepts are joined here, byte for byte, as the radio link would.
        val transport = host.javaClass.getDeclaredField("bluetoothTransport").apply { isAccessible = true }.get(host)
        val serverField = transport.javaClass.getDeclaredField("serverSocket").apply { isAccessible = true }
        waitFor("the RFCOMM listener") { serverField.get(transport) != null }
        val hostSocket = shadowOf(serverField.get(transport) as BluetoothServerSocket).deviceConnected(device)
        val guestSocket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        pump(shadowOf(guestSocket).outputStreamSink, shadowOf(hostSocket).inputStreamFeeder)
        pump(shadowOf(hostSocket).outputStreamSink, shadowOf(guestSocket).inputStreamFeeder)

        waitFor("the battle") { host.state.value.phase == MultiplayerPhase.BATTLE && guest.state.value.pvp != null }
        assertEquals(MultiplayerTransportKind.BLUETOOTH, host.state.value.transport)
        assertEquals(0, guest.state.value.pvp!!.selectedTargetId)
    }

    private fun pump(from: InputStream, to: OutputStream) = Thread {
        runCatching {
            val buffer = ByteArray(1024)
            while (true) {
                val count = from.read(buffer)
                if (count < 0) break
                to.write(buffer, 0, count)
                to.flush()
            }
        }
    }.apply { isDaemon = true }.start()
}
