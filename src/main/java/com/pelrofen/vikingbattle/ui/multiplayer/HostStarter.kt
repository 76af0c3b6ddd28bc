/*
 * Starts hosting on Wi-Fi, or otherwise Bluetooth, accepts opponentCount peers one by one into the
 * model, stops hosting, then records all players and tries to start the match; any
 * non-cancellation error goes to model.fail.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import java.util.concurrent.CancellationException

internal class HostStarter(
    private val transport: MultiplayerTransportKind,
    private val model: MultiplayerViewModel,
) {
    suspend fun run() {
        try {
            if (transport == MultiplayerTransportKind.WIFI) {
                model.wifiTransport.startHosting()
                repeat(model.opponentCount) {
                    model.addHostPeer(model.wifiTransport.acceptNext())
                }
                model.wifiTransport.stopHosting()
            } else {
                model.bluetoothTransport.startHosting()
                repeat(model.opponentCount) {
                    model.addHostPeer(model.bluetoothTransport.acceptNext())
                }
                model.bluetoothTransport.stopHosting()
            }
            // The host counts as a player, so two opponents give connectedPlayers 3.
            model._state.value = model._state.value.copy(
                status = "Все подключились. Ожидаем готовность флотов...",
                connectedPlayers = model.opponentCount + 1,
            )
            model.maybeStartHostMatch()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates rather than being reported as a
            // failure.
            throw e
        } catch (e: Exception) {
            model.fail("Не удалось создать игру: ${e.message ?: ""}")
        }
    }
}
