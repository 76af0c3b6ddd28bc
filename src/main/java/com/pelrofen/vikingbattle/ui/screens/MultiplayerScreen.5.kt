package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.multiplayer.BluetoothPeer
import com.pelrofen.vikingbattle.multiplayer.WifiGameService
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerUiState
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.seaGlass

/**
 * Stateless: it only reads state and reports taps through the callbacks.
 */
@Composable
private fun WifiSetup(state: MultiplayerUiState, onCreate: () -> Unit, onSearch: () -> Unit, onJoinWifi: (WifiGameService) -> Unit) {
    Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("WI-FI", color = gold, style = MaterialTheme.typography.labelLarge)
        PrimaryAction("СОЗДАТЬ WI-FI ИГРУ", Modifier.fillMaxWidth(), onClick = onCreate)
        SecondaryAction("ИСКАТЬ ИГРУ В СЕТИ", Modifier.fillMaxWidth(), onClick = onSearch)
        // An empty list shows a hint about network requirements instead of an empty area.
        if (state.wifiGames.isEmpty()) {
            Text("Оба устройства должны находиться в одной Wi-Fi сети.", color = foam.copy(.55f))
        } else {
            // The clip uses the same 3.dp rounded shape as the Surface and comes before clickable,
            // so the press ripple stays inside the rounded corners instead of filling the square
            // bounds.
            state.wifiGames.forEach { game ->
                Surface(Modifier.fillMaxWidth().clip(RoundedCornerShape(3.dp)).clickable { onJoinWifi(game) },
                    shape = RoundedCornerShape(3.dp),
                    color = seaGlass.copy(.45f),
                    border = BorderStroke(1.dp, gold.copy(.2f))) {
                    Column(Modifier.padding(10.dp), Arrangement.Top) {
                        Text(game.name, color = parchment, style = MaterialTheme.typography.titleMedium)
                        Text("${game.host}:${game.port}", color = foam.copy(.55f), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

@Composable
private fun BluetoothSetup(state: MultiplayerUiState, granted: Boolean, onRequestPermission: () -> Unit, onHost: () -> Unit, onJoin: (BluetoothPeer) -> Unit, onRefresh: () -> Unit) {
    ParchmentPanel(Modifier.fillMaxWidth()) {
        // Until permission is granted, only the request button is shown, so host, refresh and join
        // cannot be reached without it.
        if (!granted) {
            Text("Нужно разрешение на Bluetooth", color = foam)
            PrimaryAction("РАЗРЕШИТЬ BLUETOOTH", Modifier.fillMaxWidth(), onClick = onRequestPermission)
        } else {
            Text(if (state.bluetoothHosting) "Ожидаем подключение..." else "Нет активной игры", color = foam)
            SecondaryAction("СОЗДАТЬ BLUETOOTH ИГРУ", Modifier.fillMaxWidth(), onClick = onHost)
            SecondaryAction("ОБНОВИТЬ СПИСОК УСТРОЙСТВ", Modifier.fillMaxWidth(), onClick = onRefresh)
            // This indicator is shown in addition to the peer list, which stays rendered and
            // clickable while connecting.
            if (state.connecting) Text("Подключение...", color = gold)
            if (state.bluetoothPeers.isEmpty()) {
                Text("Оба устройства должны быть в Bluetooth-рейндже.", color = foam.copy(.55f))
            } else {
                state.bluetoothPeers.forEach { peer ->
                    SecondaryAction("${peer.name}\n${peer.address}", Modifier.fillMaxWidth(), onClick = { onJoin(peer) })
                }
            }
        }
    }
}
