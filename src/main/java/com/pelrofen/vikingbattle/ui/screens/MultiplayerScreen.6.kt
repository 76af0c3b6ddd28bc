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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.multiplayer.BluetoothPeer
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerUiState
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.seaGlass

// Bluetooth setup section of the multiplayer screen, including the list of paired devices.
@Composable
private fun bluetoothSetupContent(
    hasPermission: Boolean,
    onRequestPermission: () -> Unit,
    onCreateGroup: () -> Unit,
    onRefreshList: () -> Unit,
    onPeerClick: (BluetoothPeer) -> Unit,
    state: MultiplayerUiState,
) {
    Column(
        Modifier.padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("BLUETOOTH", color = gold, style = MaterialTheme.typography.labelLarge)
        // Until permission is granted, only the request button shows, so create, refresh and peer
        // taps cannot be triggered without it.
        if (hasPermission.not()) {
            Text("Для поиска и подключения нужно разрешение Bluetooth.", color = foam.copy(alpha = 0.7f))
            SecondaryAction("РАЗРЕШИТЬ BLUETOOTH", Modifier.fillMaxWidth(), onClick = onRequestPermission)
        } else {
            PrimaryAction("СОЗДАТЬ BLUETOOTH-ИГРУ", Modifier.fillMaxWidth(), onClick = onCreateGroup)
            SecondaryAction("ОБНОВИТЬ СПИСОК", Modifier.fillMaxWidth(), onClick = onRefreshList)
            Text("Сопряжённые устройства", color = foam.copy(alpha = 0.72f), style = MaterialTheme.typography.labelLarge)
            // An empty list shows a pairing hint instead of a blank area, because this list holds
            // only paired devices.
            if (state.bluetoothPeers.isEmpty()) {
                Text("Сопрягите устройства в настройках Android.", color = foam.copy(alpha = 0.5f))
            } else {
                // Every peer is composed at once in a plain Column, with no lazy list. The clip
                // uses the same 3.dp shape as the Surface so the click ripple stays inside the
                // rounded corners.
                state.bluetoothPeers.forEach { peer ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(3.dp))
                            .clickable { onPeerClick(peer) },
                        shape = RoundedCornerShape(3.dp),
                        color = seaGlass.copy(alpha = 0.45f),
                        border = BorderStroke(1.dp, gold.copy(alpha = 0.2f)),
                    ) {
                        Column(
                            Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(peer.name, color = parchment, style = MaterialTheme.typography.titleMedium)
                            // The address is shown under the name, so two peers with the same name
                            // can still be told apart.
                            Text(peer.address, color = foam.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}
