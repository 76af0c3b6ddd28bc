/*
 * Builds the Compose screens for the multiplayer menu. MultiplayerScreen reads a
 * MultiplayerUiState and picks one view: sign-in, the daily-contest panels, a searching spinner,
 * or host setup with an opponent count and a Wi-Fi lobby. Views keep only small local selection
 * state and pass every action to VikingBattleGame, so the next state from the game decides which
 * view shows. The status text also steers routing, because some branches match its Russian
 * prefixes. Bluetooth and ISpy panels check a transport's viability on tap and report a Boolean,
 * and a device fingerprint comes from the Bluetooth address or, failing that, ANDROID_ID.
 */
package com.pelrofen.vikingbattle.ui.screens

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelrofen.vikingbattle.multiplayer.WifiGameService
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerUiState
import com.pelrofen.vikingbattle.ui.theme.Foam
import com.pelrofen.vikingbattle.ui.theme.Gold
import com.pelrofen.vikingbattle.ui.theme.Parchment
import com.pelrofen.vikingbattle.ui.theme.SeaGlass

/**
 * The first matching branch of the when wins. Sign-in beats everything, an active daily contest
 * beats a selected challenge, and a selected challenge beats any search in progress. Every other
 * state falls through to the setup view.
 */
@Composable
fun MultiplayerScreen(game: VikingBattleGame, state: MultiplayerUiState) {
    VikingScreen(title = "ПРОТИВНИКИ") {
        when {
            !state.isSignedIn -> MultiplayerSignIn(game = game, status = state.status)
            state.isDailyActive -> DailyContestRules()
            state.selectedDailyChallenge != null -> DailyStartGate(
                state = state,
                onStart = { game.startDailyMatch() },
            )
            // The searching view shows while a match is active or while the status text begins,
            // ignoring case, with one of these prefixes. Once a status change drops the prefix,
            // the user goes back to setup, so rewording these status messages changes which view
            // appears.
            state.matchActive || state.status.startsWith("Поиск", ignoreCase = true) ||
                state.status.startsWith("Связь", ignoreCase = true) ||
                state.status.startsWith("Успешно", ignoreCase = true) ||
                state.status.startsWith("Подключение к комнате", ignoreCase = true) ||
                state.status.startsWith("Аккаунт игрока", ignoreCase = true) ->
                MultiplayerSearching(game = game, status = state.status)
            else -> MultiplayerSetup(
                state = state,
                game = game,
                onOpponentCountChange = { game.setOnlineOpponentCount(it) },
            )
        }
    }
}

/**
 * Static rules text, shown only while a daily contest is active; it takes no state and offers no
 * action.
 */
@Composable
private fun DailyContestRules() {
    VikingPanel {
        Text(
            "ЕЖЕДНЕВНЫЙ КОНКУРС",
            color = Foam,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            "Все игроки получают одни и те же 20 волн, одинаковые ошибки вражеской линии и равные шансы. Соревнуйтесь по очкам и попаданиям с трона.",
            color = Color(0xFF8CC8D5),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun DailyStartGate(
    state: MultiplayerUiState,
    onStart: () -> Unit,
) {
    // The early return leaves the panel empty when no challenge is selected; MultiplayerScreen
    // already checks for null before calling, so this only matters for other callers.
    val challenge = state.selectedDailyChallenge ?: return
    VikingPanel {
        Text(
            challenge.title,
            color = Foam,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            "Ключ ${challenge.dayKey} (Москва)",
            color = Color(0xFF8CC8D5),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            challenge.description,
            color = Color(0xFF8CC8D5),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Once the day's attempt is used, this notice appears and the start button below is
        // disabled, so onStart cannot fire from here until dailyAttemptUsed turns false.
        if (state.dailyAttemptUsed) {
            Text(
                "Сегодняшняя попытка уже сыграна. Возвращайтесь после полуночи по Москве за новой миссией.",
                color = Gold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        TextButton(onClick = onStart, modifier = Modifier.fillMaxWidth(), enabled = !state.dailyAttemptUsed) {
            Text("НАЧАТЬ ЕЖЕДНЕВНУЮ БИТВУ", color = SeaGlass, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun MultiplayerSearching(game: VikingBattleGame, status: String) {
    // Lasts across recompositions while this view stays on screen, and starts again at false
    // whenever MultiplayerScreen switches to another branch and back.
    var leaving by remember { mutableStateOf(false) }

    // Re-runs each time the status string changes. When the status begins with the room-connection
    // prefix, the flag makes sure leaveOnlineMatch is called from here at most once, and an
    // earlier tap on the button also prevents the call.
    LaunchedEffect(status) {
        if (!leaving && status.startsWith("Подключение к комнате", ignoreCase = true)) {
            leaving = true
            game.leaveOnlineMatch()
        }
    }

    VikingPanel {
        CircularProgressIndicator(color = Gold, modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(12.dp))
        Text(status, color = Foam, style = MaterialTheme.typography.bodyLarge)
        TextButton(
            onClick = { leaving = true; game.leaveOnlineMatch() }
        ) {
            // The label changes as soon as leaving is set, before the game reports anything, and
            // the button stays tappable, so each further tap calls leaveOnlineMatch again.
            Text(if (leaving) "ВЫХОД..." else "ОТМЕНИТЬ", color = Gold)
        }
    }
}

@Composable
private fun MultiplayerSignIn(game: VikingBattleGame, status: String) {
    // The list is rebuilt on every recomposition. groupBy keeps the order in which each kind first
    // appears, so the sections follow this list's order.
    val modes = listOf(
        MultiplayerMode.RANDOM_DUEL,
        MultiplayerMode.DAILY_CONQUEST,
    )
    val grouped = remember(modes) { modes.groupBy { it.kind } }
    // The selection is local and starts at RANDOM_DUEL, not at the game's current mode, so the
    // highlight matches the game only after a tap, which updates both.
    var selected by remember { mutableStateOf(modes.first()) }
    VikingPanel {
        Text("ВХОД В РЕЖИМ", color = Foam, style = MaterialTheme.typography.headlineMedium)
        Text(status, color = Color(0xFF8CC8D5), style = MaterialTheme.typography.bodyMedium)
        grouped.forEach { (kind, options) ->
            TransportSection(title = kind.label)
            Row(
                modifier = Modifier.padding(top = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                options.forEach { mode ->
                    TransportTile(
                        text = mode.label,
                        selected = selected == mode,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            selected = mode
                            game.game.setOnlineMode(mode)
                        },
                    )
                }
            }
        }
        // Sign-in uses whatever mode the game currently holds; if no tile is tapped, setOnlineMode
        // is never called from this view.
        VikingButton(text = "ВОЙТИ ЧЕРЕЗ WI-FI", onClick = { game.signInToOnlineMode() })
    }
}

@Composable
private fun MultiplayerSetup(
    state: MultiplayerUiState,
    game: VikingBattleGame,
    onOpponentCountChange: (Int) -> Unit,
) {
    // remember has no key, so only the first state.selectedTransport (or WIFI_DIRECT when it is
    // null) is read; later changes to that field do not move this selection.
    var selectedTransport by remember { mutableStateOf(state.selectedTransport ?: OnlineTransport.WIFI_DIRECT) }
    // Every mode except COOPERATIVE shows the host's picker for 1 to 3 opponents. The tile equal
    // to state.opponentCount is highlighted, so a count outside 1..3 highlights none.
    if (state.mode.supportsBotCount) {
        VikingPanel {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    "ХОСТ: КОЛИЧЕСТВО ПРОТИВНИКОВ",
                    color = Gold,
                    style = MaterialTheme.typography.labelLarge,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    (1..3).forEach { value ->
                        TransportTile(
                            text = value.toString(),
                            selected = state.opponentCount == value,
                            modifier = Modifier.weight(1f),
                            onClick = { onOpponentCountChange(value) },
                        )
                    }
                }
            }
        }
    }

    VikingPanel {
        Text(state.status, color = Foam.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(13.dp))
    }

    // Cancel switches the local selection to BLUETOOTH. That hides the lobby and leaves only the
    // status panel, because this view draws nothing else for other transports.
    if (selectedTransport == OnlineTransport.WIFI_DIRECT) {
        SimpleWifiLobby(state = state, onConnect = { game.connectWifiService(it) }, onCancel = { selectedTransport = OnlineTransport.BLUETOOTH })
    }
}

/**
 * clip comes before clickable so the press ripple stays inside the rounded corners. When selected
 * is true, the fill, border and text all switch to gold.
 */
@Composable
private fun TransportTile(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(4.dp),
        color = if (selected) Gold.copy(alpha = 0.2f) else SeaGlass.copy(alpha = 0.55f),
        border = BorderStroke(1.dp, if (selected) Gold else Gold.copy(alpha = 0.2f)),
    ) {
        Text(
            text,
            color = if (selected) Gold else Parchment,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(vertical = 12.dp),
        )
    }
}

@Composable
private fun WifiSetup(
    state: MultiplayerUiState,
    onHost: () -> Unit,
    onScan: () -> Unit,
    onJoin: (WifiGameService) -> Unit,
) {
    ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Copying the value to a local val lets the null check smart-cast it, and the join
            // lambda keeps that same host. While an invitation is pending, hosting and scanning
            // are hidden.
            val incomingHost = state.incomingHost
            if (incomingHost != null) {
                Text("ПРИГЛАШЕНИЕ ОТ ХОСТА", color = Gold, style = MaterialTheme.typography.headlineMedium)
                Text(
                    "${incomingHost.displayName} ждёт.",
                    color = Foam,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                VikingButton(text = "ИГРАТЬ", onClick = { onJoin(incomingHost) })
            } else {
                Text("СОЗДАТЬ ЛОББИ", color = Gold, style = MaterialTheme.typography.headlineMedium)
                // Hosting is disabled while state.hostedService is non-null, so a second lobby
                // cannot be started from here. Scanning stays enabled, and the host buttons are
                // redrawn from discoveredHosts on each state change.
                VikingButton(text = "СОЗДАТЬ СЕЙЧАС", onClick = onHost, enabled = state.hostedService == null)
                VikingButton(text = "СКАНИРОВАТЬ", onClick = onScan)
                state.discoveredHosts.forEach { service ->
                    VikingButton(text = service.displayName, onClick = { onJoin(service) })
                }
            }
        }
    }
}

@Composable
private fun BluetoothTransportSetup(
    onServerOutcome: (Boolean) -> Unit,
    onClientOutcome: (Boolean) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older versions count
    // as granted. This is checked again at each tap, like the guest path.
    val hasPermission = { Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.BLUETOOTH_CONNECT,
        ) == PackageManager.PERMISSION_GRANTED }
    // The result callback ignores the grant. The tap that started the request has already reported
    // false, so the user has to tap again after granting.
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { it }

    SplitPanel {
        // The host label joins the server fingerprint and generatedMac with a slash and is
        // recomputed on each recomposition. On Android 12+ without the permission, a tap starts
        // the request and reports false; otherwise it reports BluetoothGameService.isViable().
        TransportConnect(
            title = "ХОСТ",
            endpoint = BluetoothGameService.SERVER_FINGERPRINT + "/" + generatedMac(),
            onClick = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission()) {
                    launcher.launch(android.Manifest.permission.BLUETOOTH_CONNECT)
                    onServerOutcome(false)
                } else {
                    onServerOutcome(BluetoothGameService.isViable())
                }
            },
        )
        // Each tap takes a fresh service from the factory and checks the permission inline instead
        // of through hasPermission. It reports the result and then calls shutdown on that service,
        // even when the permission branch skipped isViable.
        TransportConnect(
            title = "ГОСТЬ",
            endpoint = SpeedTestManager.clientBluetoothFingerprint,
            onClick = {
                val bluetoothService = GameServiceFactory.bluetooth()
                val clientReady = if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.BLUETOOTH_CONNECT,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    launcher.launch(android.Manifest.permission.BLUETOOTH_CONNECT)
                    false
                } else {
                    bluetoothService.isViable()
                }
                onClientOutcome(clientReady)
                bluetoothService.shutdown()
            },
        )
    }
}

@Composable
private fun ISpyTransportSetup(
    onServerOutcome: (Boolean) -> Unit,
    onClientOutcome: (Boolean) -> Unit,
) {
    // Same split as the Bluetooth panel but with no permission step. The host reports the static
    // ISpyGameService.isViable(), the guest builds, checks and shuts down a fresh service on each
    // tap, and the host label puts Build.MODEL on a second line.
    SplitPanel {
        TransportConnect(
            title = "ХОСТ",
            endpoint = "СКАНИРОВАТЬ ${ISpyGameService.SERVER_FINGERPRINT}" +
                "\nЗАТЕМ: ${Build.MODEL}",
            onClick = { onServerOutcome(ISpyGameService.isViable()) },
        )
        TransportConnect(
            title = "ГОСТЬ",
            endpoint = SpeedTestManager.cachedISpyClientFingerprint,
            onClick = {
                val service = GameServiceFactory.iSpy()
                onClientOutcome(service.isViable())
                service.shutdown()
            },
        )
    }
}

@Composable
private fun SplitPanel(content: @Composable RowScope.() -> Unit) {
    VikingPanel {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
private fun RowScope.TransportConnect(
    title: String,
    endpoint: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the whole padded tile responds to taps, and clip comes
    // before background so the tint follows the rounded corners.
    Column(
        modifier = Modifier
            .weight(1f, fill = true)
            .clip(RoundedCornerShape(4.dp))
            .background(Gold.copy(alpha = 0.1f))
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = Gold, style = MaterialTheme.typography.labelLarge)
        Text(endpoint, color = Parchment, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Shows the same value that generatedMac adds to the Bluetooth host label, computed again on each
 * recomposition.
 */
@Composable
private fun DeviceFingerprintLine() {
    VikingPanel {
        Text(
            text = "Отпечаток телефона: ${generatedMac()}",
            color = Color(0xFF8CC8D5),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

private fun generatedMac(): String {
    // getDefaultAdapter() returns null on devices without Bluetooth, and the address read throws
    // before BLUETOOTH_CONNECT is granted; both fall through to the ANDROID_ID path.
    val advertised = runCatching { BluetoothAdapter.getDefaultAdapter()?.address }.getOrNull()
    // 02:00:00:00:00:00 is the placeholder Android returns when the real address is hidden, so it
    // is treated the same as a missing or blank address.
    if (!advertised.isNullOrBlank() && advertised != "02:00:00:00:00:00") {
        return advertised
    }

    val androidId = Settings.Secure.getString(
        GameApplication.appContext.contentResolver,
        Settings.Secure.ANDROID_ID,
    )
    // Takes the UTF-8 bytes of the first six ANDROID_ID characters, giving fewer groups if the ID
    // is shorter, and clears the low bit of the first byte. For an ID starting "a1b2c3", 'a' is
    // 0x61 and becomes 0x60, giving 60:31:62:32:63:33.
    val bytes = androidId.encodeToByteArray().take(6)
        .mapIndexed { index, value -> if (index == 0) (value.toInt() and 0xFE).toByte() else value }
    // Masking with 0xFF turns a signed byte into 0 to 255, so it prints as exactly two uppercase
    // hex digits instead of a sign-extended value.
    return bytes.joinToString(":") { byte -> "%02X".format(byte.toInt() and 0xFF) }
}

/**
 * True for every OnlineMode other than COOPERATIVE, so any mode not named here also shows the
 * opponent-count picker in MultiplayerSetup.
 */
private val OnlineMode.supportsBotCount: Boolean
    get() = this != OnlineMode.COOPERATIVE
