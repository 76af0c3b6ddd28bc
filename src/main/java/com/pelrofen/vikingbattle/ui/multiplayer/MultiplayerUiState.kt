/*
 * Immutable snapshot of the multiplayer screen; defaults describe setup over Wi-Fi with no role
 * chosen, no discovered games or peers, one opponent, and one of two players connected.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import com.pelrofen.vikingbattle.multiplayer.BluetoothPeer
import com.pelrofen.vikingbattle.multiplayer.WifiGameService

data class MultiplayerUiState(
    val phase: MultiplayerPhase = MultiplayerPhase.SETUP,
    val transport: MultiplayerTransportKind = MultiplayerTransportKind.WIFI,
    val role: MultiplayerRole? = null,
    val status: String = "Выберите способ соединения.",
    val wifiGames: List<WifiGameService> = emptyList(),
    val bluetoothPeers: List<BluetoothPeer> = emptyList(),
    val playerName: String = "",
    val opponentCount: Int = 1,
    val connectedPlayers: Int = 1,
    val totalPlayers: Int = 2,
    val pvp: PvpViewState? = null,
    val message: String = "",
    val actionPending: Boolean = false,
    val error: String? = null,
)
