package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.multiplayer.BluetoothPeer
import com.pelrofen.vikingbattle.multiplayer.WifiGameService
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerTransportKind
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerUiState
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment

// Setup screen: header, player name field, transport choice and the Wi-Fi or Bluetooth setup.
@Composable
private fun MultiplayerSetup(
    state: MultiplayerUiState,
    bluetoothGranted: Boolean,
    onBack: () -> Unit,
    onSelectTransport: (MultiplayerTransportKind) -> Unit,
    onWifiHost: () -> Unit,
    onWifiScan: () -> Unit,
    onWifiJoin: (WifiGameService) -> Unit,
    onRequestBluetooth: () -> Unit,
    onBluetoothHost: () -> Unit,
    onBluetoothJoin: (BluetoothPeer) -> Unit,
    onBluetoothRefresh: () -> Unit,
    onOpponentCount: (Int) -> Unit,
    onPlayerName: (String) -> Unit,
) = Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
    ScreenHeader("Игра с друзьями", "PvP до 3 противников по Bluetooth или Wi-Fi", onBack)
    // The field is controlled: it always shows state.playerName, and typed text appears only after
    // onPlayerName updates that state.
    OutlinedTextField(
        value = state.playerName,
        onValueChange = onPlayerName,
        label = { Text("Имя игрока", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        placeholder = { Text("Например: Бьорн", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = parchment, unfocusedTextColor = parchment, focusedBorderColor = gold, unfocusedBorderColor = gold.copy(alpha = .30f), focusedLabelColor = gold, unfocusedLabelColor = foam.copy(alpha = .60f),
            cursorColor = gold)
    )
    // Nothing on this screen rejects a blank name, which matches this hint.
    Text("Имя увидят другие игроки. Можно оставить поле пустым.", color = foam.copy(alpha = .50f), style = MaterialTheme.typography.bodyMedium)
    // Equal weights split the row in half. Top alignment keeps the tiles level when a label wraps
    // to a different height.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The tile only reports a tap. Its highlight follows state.transport, so it changes only
        // after onSelectTransport updates the state.
        TransportTile("WI-FI", state.transport == MultiplayerTransportKind.WIFI, Modifier.weight(1f)) { onSelectTransport(MultiplayerTransportKind.WIFI) }
        TransportTile("BLUETOOTH", state.transport == MultiplayerTransportKind.BLUETOOTH, Modifier.weight(1f)) { onSelectTransport(MultiplayerTransportKind.BLUETOOTH) }
    }
    // The opponent and status panels show for both transports. Only the setup block below changes.
    ParchmentPanel(Modifier.fillMaxWidth()) { MultiplayerOpponentPanel(state, onOpponentCount) }
    ParchmentPanel(Modifier.fillMaxWidth()) { MultiplayerStatusPanel(state) }
    // Every transport value other than WIFI shows the Bluetooth setup, so a new transport kind
    // would land here unless it gets its own branch.
    if (state.transport == MultiplayerTransportKind.WIFI) WifiSetup(state, onWifiHost, onWifiScan, onWifiJoin)
    else BluetoothSetup(state, bluetoothGranted, onRequestBluetooth, onBluetoothHost, onBluetoothJoin, onBluetoothRefresh)
    Text("PvP использует поле 10×10. Флот расставляется автоматически; попадание сохраняет ход. Количество противников задаёт хост.", color = foam.copy(alpha = .50f), style = MaterialTheme.typography.bodyMedium)
}
