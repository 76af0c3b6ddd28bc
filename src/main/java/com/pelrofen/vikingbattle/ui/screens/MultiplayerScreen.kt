/*
 * Renders the PvP multiplayer screen. It gets MultiplayerViewModel through its factory, collects
 * the view model's state in a lifecycle-aware way, and switches the whole screen on state.phase
 * between setup, connecting, battle or finished, and error content. User actions go back to the
 * view model through the bound references built in MultiplayerScreenContent. The Bluetooth runtime
 * permission state is held locally in MultiplayerScreen and passed down to the setup screen. The
 * battle content keeps its own UI state (board tab and turn banner) and runs a repeating vibration
 * on the player's turn that follows the lifecycle, using the Vibrator helpers near the end of the
 * file.
 */
package com.pelrofen.vikingbattle.ui.screens

import android.app.Application
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.multiplayer.PvpPublicPlayer
import com.pelrofen.vikingbattle.multiplayer.BluetoothPeer
import com.pelrofen.vikingbattle.multiplayer.WifiGameService
import com.pelrofen.vikingbattle.ui.components.BattleBoard
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerPhase
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerTransportKind
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerUiState
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel
import com.pelrofen.vikingbattle.ui.multiplayer.PvpViewState
import com.pelrofen.vikingbattle.ui.theme.abyss
import com.pelrofen.vikingbattle.ui.theme.ember
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.seaGlass
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

@Composable
fun MultiplayerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The view model factory takes an Application, so the context's application context is cast to
    // one; this assumes the application context really is an Application.
    val application = context.applicationContext as Application
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so the same model, and
    // its connection state, survives recomposition and configuration changes.
    val model: MultiplayerViewModel = viewModel(factory = MultiplayerViewModel.factory(application))
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value, so the screen never renders a stale phase after returning to
    // the foreground.
    val state by model.state.collectAsStateWithLifecycle()

    // Bluetooth runtime permissions only exist from Android 12 (API 31) on.
    val bluetoothRuntimePermissions = remember {
        if (Build.VERSION.SDK_INT >= 31) {
            arrayOf("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")
        } else {
            emptyArray()
        }
    }

    // Checked only once, when this composable first enters composition; later changes reach this
    // flag only through the launcher callback. Below API 31 the array is empty, and all() over an
    // empty array is true, so Bluetooth counts as ready without a request.
    var bluetoothPermissionsReady by remember {
        mutableStateOf(bluetoothRuntimePermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        })
    }

    // The launcher callback marks Bluetooth as ready only if every requested permission came back
    // granted; denying either one leaves the flag false. On success it refreshes the peer list
    // directly, whatever transport is selected.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        bluetoothPermissionsReady = bluetoothRuntimePermissions.all { permission ->
            results[permission] == true
        }
        if (bluetoothPermissionsReady) {
            model.refreshBluetoothPeers()
        }
    }

    // Keyed on transport and permission state. Peers are refreshed when the user switches to
    // Bluetooth while permission is already held, or when permission becomes ready while Bluetooth
    // is selected. Other recompositions do not restart the effect.
    LaunchedEffect(state.transport, bluetoothPermissionsReady) {
        if (state.transport == MultiplayerTransportKind.BLUETOOTH && bluetoothPermissionsReady) {
            model.refreshBluetoothPeers()
        }
    }

    OceanBackdrop(modifier = Modifier.fillMaxSize()) {
        MultiplayerScreenContent(
            onBack = onBack,
            model = model,
            permissionLauncher = permissionLauncher,
            bluetoothRuntimePermissions = bluetoothRuntimePermissions,
            state = state,
            bluetoothPermissionsReady = bluetoothPermissionsReady,
        )
    }
}

/**
 * The content shown for the current multiplayer phase, wired to the view model through its bound
 * references.
 */
@Composable
private fun MultiplayerScreenContent(
    onBack: () -> Unit,
    model: MultiplayerViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    bluetoothRuntimePermissions: Array<String>,
    state: MultiplayerUiState,
    bluetoothPermissionsReady: Boolean,
) {
    // Exactly one phase layout is shown at a time; each branch gets only the callbacks it uses,
    // wrapped around the same model instance.
    when (state.phase) {
        // The permission lambda launches the request with the same array that the launcher
        // callback later checks, so the granted result lines up with the permissions asked for.
        MultiplayerPhase.SETUP -> MultiplayerSetup(
            state,
            bluetoothPermissionsReady,
            onBack,
            SelectTransportRef(model),
            StartWifiHostRef(model),
            StartWifiDiscoveryRef(model),
            JoinWifiRef(model),
            { permissionLauncher.launch(bluetoothRuntimePermissions) },
            StartBluetoothHostRef(model),
            JoinBluetoothRef(model),
            RefreshBluetoothPeersRef(model),
            SetOpponentCountRef(model),
            SetPlayerNameRef(model),
        )
        // Back leaves the screen through onBack, while Cancel is wired to
        // ResetSessionRefFirst(model) and stays on this screen.
        MultiplayerPhase.CONNECTING -> ConnectingContent(state.status, onBack, ResetSessionRefFirst(model))
        // BATTLE and FINISHED share one layout; the finished state is shown by the winner dialog,
        // which appears once pvp.winnerId is set.
        MultiplayerPhase.BATTLE, MultiplayerPhase.FINISHED -> PvpBattleContent(
            state,
            ShootRef(model),
            SelectTargetRef(model),
            onBack,
        )
        // When state.error is null the status text is shown instead, so the error screen never
        // renders without a message.
        MultiplayerPhase.ERROR -> PvpErrorContent(state.error ?: state.status, ResetSessionRefSecond(model), onBack)
    }
}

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
    // The back arrow in the header goes straight to onBack, in setup as in every other phase.
    ScreenHeader("Игра с друзьями", "PvP до 3 противников по Bluetooth или Wi-Fi", onBack)
    // The field is fully controlled: each keystroke goes to onPlayerName and the shown text comes
    // back through state.playerName, so nothing appears until the view model updates its state.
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
    Text("Имя увидят другие игроки. Можно оставить поле пустым.", color = foam.copy(alpha = .50f), style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A tile counts as selected only by comparing state.transport, so the highlight always
        // follows the view model and never follows a local click alone.
        TransportTile("WI-FI", state.transport == MultiplayerTransportKind.WIFI, Modifier.weight(1f)) { onSelectTransport(MultiplayerTransportKind.WIFI) }
        TransportTile("BLUETOOTH", state.transport == MultiplayerTransportKind.BLUETOOTH, Modifier.weight(1f)) { onSelectTransport(MultiplayerTransportKind.BLUETOOTH) }
    }
    ParchmentPanel(Modifier.fillMaxWidth()) { MultiplayerOpponentPanel(state, onOpponentCount) }
    ParchmentPanel(Modifier.fillMaxWidth()) { MultiplayerStatusPanel(state) }
    // Any transport other than WIFI falls through to the Bluetooth section, so exactly one of the
    // two setup blocks is ever visible.
    if (state.transport == MultiplayerTransportKind.WIFI) WifiSetup(state, onWifiHost, onWifiScan, onWifiJoin)
    else BluetoothSetup(state, bluetoothGranted, onRequestBluetooth, onBluetoothHost, onBluetoothJoin, onBluetoothRefresh)
    Text("PvP использует поле 10×10. Флот расставляется автоматически; попадание сохраняет ход. Количество противников задаёт хост.", color = foam.copy(alpha = .50f), style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun TransportTile(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The clip comes before clickable, so the press ripple is bounded by the same rounded shape
    // the Surface draws; the selected tile gets a gold tint and a solid gold border.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(4.dp),
        color = if (selected) gold.copy(alpha = 0.2f) else seaGlass.copy(alpha = 0.55f),
        border = BorderStroke(1.dp, if (selected) gold else gold.copy(alpha = 0.2f)),
    ) {
        Text(
            text,
            color = if (selected) gold else parchment,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(vertical = 12.dp),
        )
    }
}

// The host picks 1 to 3 opponents; the view model ignores the choice outside setup.
@Composable
private fun MultiplayerOpponentPanel(state: MultiplayerUiState, onCount: (Int) -> Unit) {
    // The opponent count reuses TransportTile as a three-way toggle. Each tile from 1 to 3 is
    // selected when it equals state.opponentCount, and tapping passes that number to onCount.
    Column(modifier = Modifier.padding(12.dp)) {
        Text("ХОСТ: КОЛИЧЕСТВО ПРОТИВНИКОВ", color = gold, style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            (1..3).forEach { value ->
                TransportTile(value.toString(), state.opponentCount == value, Modifier.weight(1f)) { onCount(value) }
            }
        }
    }
}

@Composable
private fun MultiplayerStatusPanel(state: MultiplayerUiState) {
    // Shows the view model's latest status line verbatim; this panel keeps no state of its own.
    Text(state.status, color = foam.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(13.dp))
}

@Composable
private fun WifiSetup(state: MultiplayerUiState, onCreate: () -> Unit, onSearch: () -> Unit, onJoinWifi: (WifiGameService) -> Unit) {
    Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("WI-FI", color = gold, style = MaterialTheme.typography.labelLarge)
        PrimaryAction("СОЗДАТЬ WI-FI ИГРУ", Modifier.fillMaxWidth(), onClick = onCreate)
        SecondaryAction("ИСКАТЬ ИГРУ В СЕТИ", Modifier.fillMaxWidth(), onClick = onSearch)
        // With no discovered games, a hint about sharing the same Wi-Fi network replaces the list.
        if (state.wifiGames.isEmpty()) {
            Text("Оба устройства должны находиться в одной Wi-Fi сети.", color = foam.copy(.55f))
        } else {
            // Each discovered game becomes a tappable row showing its name and host:port. Tapping
            // passes that exact WifiGameService object to onJoinWifi.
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
    // The panel lays its content out in bluetoothSetupContent's column, so the rows do not overlap.
    ParchmentPanel(Modifier.fillMaxWidth()) {
        bluetoothSetupContent(granted, onRequestPermission, onHost, onRefresh, onJoin, state)
    }
}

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
        // Without permission, only the explanation and the request button are shown. Hosting,
        // refreshing and the peer list appear only once permission is ready, so none of those
        // actions can run before the grant.
        if (hasPermission.not()) {
            Text("Для поиска и подключения нужно разрешение Bluetooth.", color = foam.copy(alpha = 0.7f))
            SecondaryAction("РАЗРЕШИТЬ BLUETOOTH", Modifier.fillMaxWidth(), onClick = onRequestPermission)
        } else {
            PrimaryAction("СОЗДАТЬ BLUETOOTH-ИГРУ", Modifier.fillMaxWidth(), onClick = onCreateGroup)
            SecondaryAction("ОБНОВИТЬ СПИСОК", Modifier.fillMaxWidth(), onClick = onRefreshList)
            Text("Сопряжённые устройства", color = foam.copy(alpha = 0.72f), style = MaterialTheme.typography.labelLarge)
            // With no paired peers, a hint to pair devices in Android settings is shown instead of
            // an empty list.
            if (state.bluetoothPeers.isEmpty()) {
                Text("Сопрягите устройства в настройках Android.", color = foam.copy(alpha = 0.5f))
            } else {
                // Each peer row shows its name and address. Tapping passes that BluetoothPeer to
                // onPeerClick, which is the join callback.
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
                            Text(peer.address, color = foam.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A waiting screen: an indeterminate spinner with the live status text, a Cancel button for the
 * session, and the header's back arrow for leaving the screen.
 */
@Composable
private fun ConnectingContent(status: String, onBack: () -> Unit, onCancel: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenHeader("Игра с друзьями", "Установка соединения", onBack)
        ParchmentPanel(Modifier.fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = gold)
                Text(
                    status,
                    color = parchment,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                SecondaryAction("ОТМЕНИТЬ", Modifier.fillMaxWidth(), onClick = onCancel)
            }
        }
    }
}

@Composable
private fun PvpErrorContent(message: String, onRetry: () -> Unit, onBack: () -> Unit) {
    // Shows the error message in the ember color. The settings button calls onRetry (the session
    // reset passed in by MultiplayerScreenContent), while the menu button leaves through onBack.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenHeader("Игра с друзьями", "Ошибка соединения", onBack)
        ParchmentPanel(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(message, color = ember, style = MaterialTheme.typography.bodyLarge)
                SecondaryAction("В НАСТРОЙКИ", Modifier.fillMaxWidth(), onClick = onRetry)
                PrimaryAction("В МЕНЮ", Modifier.fillMaxWidth(), onClick = onBack)
            }
        }
    }
}

// The PvP battle content composable, which lays out the info panel, target selector,
// board tabs, turn banner and winner dialog.
@Composable
private fun PvpBattleContent(
    state: MultiplayerUiState,
    onShoot: (Cell) -> Unit,
    onTargetSelect: (Int) -> Unit,
    onBack: () -> Unit,
) {
    // Nothing is drawn in BATTLE or FINISHED until the state carries a PvpViewState.
    val pvp = state.pvp ?: return
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // rememberSaveable keeps the chosen board tab across rotation, which swaps between the
    // landscape and portrait layouts; it starts on the enemy board.
    var activeTab by rememberSaveable { mutableStateOf(PvpBoardTab.ENEMY) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // getSystemService can return null, so every use of vibrator below is guarded against null.
    val vibrator = remember(context) { context.getSystemService(Vibrator::class.java) }
    var showTurnBanner by remember { mutableStateOf(false) }
    // The player is being prompted to act only on their own turn, with no winner and no shot
    // awaiting confirmation; both the banner and the vibration follow this flag.
    val showPulse = pvp.myTurn && pvp.winnerId == null && !state.actionPending

    // Restarting on any key change cancels a pending delay. For example, the turn passes to us:
    // the banner shows for 2000 ms and then hides. If we shoot within that time, actionPending
    // turns true, the effect restarts with showPulse false, and the banner hides at once.
    LaunchedEffect(pvp.publicState.turnPlayerId, pvp.myPlayerId, pvp.winnerId, state.actionPending) {
        if (!showPulse) {
            showTurnBanner = false
            return@LaunchedEffect
        }

        showTurnBanner = true
        delay(2_000)
        showTurnBanner = false
    }

    // Keyed on showPulse, so the vibration effect is disposed, and the pulse stopped, as soon as
    // the player is no longer expected to act; a new effect starts when the turn comes back.
    DisposableEffect(showPulse, lifecycleOwner) {
        // With no vibrator, or with nothing to prompt, no observer is registered and disposal does
        // nothing.
        if (!showPulse || vibrator == null) return@DisposableEffect onDispose {}

        // The pulse starts only while the screen is RESUMED, so a turn that arrives while the app
        // is paused does not vibrate until the user returns.
        fun startPulseIfResumed() {
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                vibrator.startAttention()
            }
        }

        // Resume restarts the pulse and pause cancels it, so the vibration never runs while the
        // screen is not in the foreground.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> startPulseIfResumed()
                Lifecycle.Event.ON_PAUSE -> vibrator.stopAttention()
                else -> Unit
            }
        }
        // The observer is registered before the explicit start, so a pause right after this point
        // is still delivered and stops the pulse.
        lifecycleOwner.lifecycle.addObserver(observer)
        startPulseIfResumed()

        // Disposal removes the observer first, then cancels the vibration. This ordering means no
        // lifecycle event can restart the pulse after it has been stopped.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            vibrator.stopAttention()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // In landscape the screen splits into a scrolling info column of weight 0.42 and a board
        // column of weight 0.58 that does not scroll.
        if (isLandscape) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(
                    modifier = Modifier
                        .weight(0.42f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    PvpInfo(state = state, pvp = pvp, onBack = onBack)
                }
                Column(
                    modifier = Modifier
                        .weight(0.58f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    PvpTargetSelector(pvp = pvp, onTargetSelect = onTargetSelect)
                    PvpTabs(activeTab = activeTab, onTabSelect = { activeTab = it })
                    // The board gets the remaining height of its column, and BoxWithConstraints
                    // exposes that space so the board can be sized to fit.
                    BoxWithConstraints(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The board is sized to the smaller of the available width and height,
                        // which keeps it square. For example, 300 by 420 dp gives a 300 dp board.
                        PvpBoard(
                            pvp,
                            activeTab,
                            state.actionPending,
                            onShoot,
                            modifier = Modifier
                                .size(minOf(maxWidth, maxHeight)),
                        )
                    }
                }
            }
        } else {
            // In portrait everything sits in one scrolling column, and the board fills the width.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                PvpInfo(state = state, pvp = pvp, onBack = onBack)
                PvpTargetSelector(pvp = pvp, onTargetSelect = onTargetSelect)
                PvpTabs(activeTab = activeTab, onTabSelect = { activeTab = it })
                PvpBoard(
                    pvp,
                    activeTab,
                    state.actionPending,
                    onShoot,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // The banner is drawn last in the Box, so it sits on top of the board. It slides by half
        // its own height from above while fading in and out.
        AnimatedVisibility(
            visible = showTurnBanner,
            enter = slideInVertically(initialOffsetY = { -it / 2 }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it / 2 }) + fadeOut(),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .safeDrawingPadding()
                .padding(top = 12.dp),
        ) {
            PvpTurnBanner()
        }
    }

    // A non-null winnerId shows the dialog over the battle in both BATTLE and FINISHED.
    val winnerId = pvp.winnerId
    if (winnerId != null) {
        val iWon = winnerId == pvp.myPlayerId
        // If no listed player matches winnerId, a generic opponent label is used for the name.
        val winnerName = pvp.publicState.players.firstOrNull { it.id == winnerId }?.name
            ?: "Соперник"
        // The dialog cannot be dismissed by back press or by an outside tap, and onDismissRequest
        // does nothing, so the menu button (onBack) is the only way out.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
        ) {
            PvpWinner(
                iWon = iWon,
                winnerName = winnerName,
                onBack = onBack,
            )
        }
    }
}

@Composable
private fun PvpInfo(
    state: MultiplayerUiState,
    pvp: PvpViewState,
    onBack: () -> Unit
) {
    // The subtitle carries the live status from the view model, so connection messages stay
    // visible during the battle.
    ScreenHeader(
        title = "Игра с друзьями",
        subtitle = state.status,
        onBack = onBack
    )

    ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
        PvpInfoContent(pvp, state)
    }
}

// "Your turn" banner, shown over the battle for two seconds when the turn comes to us.
@Composable
private fun PvpTurnBanner() {
    Surface(shape = RoundedCornerShape(4.dp), color = gold.copy(alpha = 0.92f)) {
        Text(
            "ВАШ ХОД",
            color = abyss,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        )
    }
}

/**
 * Passes the winner's name as the opponent name; the result panel shows it only when the local
 * player lost.
 */
@Composable
private fun PvpWinner(iWon: Boolean, winnerName: String, onBack: () -> Unit) =
    battleResultPanel(playerWon = iWon, opponentName = winnerName, onMenu = onBack)

// The turn pulse of the battle screen: the looping waveform of startTurnPulse, until cancelled.
private fun Vibrator.startAttention() = startTurnPulse(true, Ref.BooleanRef(), this)

/**
 * Cancels whatever this Vibrator is playing. Unlike stopTurnPulse, it does not check any started
 * flag.
 */
private fun Vibrator.stopAttention() = cancel()

/**
 * Timings are in milliseconds, starting with an off segment: 0 wait, an 80 ms buzz, a 140 ms gap,
 * a 60 ms buzz and a 900 ms rest. One cycle lasts 0+80+140+60+900 = 1220 ms.
 */
private val TurnPulsePattern = longArrayOf(0, 80, 140, 60, 900)
/**
 * Per-segment amplitudes matching TurnPulsePattern: the off segments use 0, the first buzz 90 and
 * the second, weaker buzz 55, on the 1–255 scale of VibrationEffect.
 */
private val TurnPulseAmplitudes = intArrayOf(0, 90, 0, 55, 0)

/**
 * Writes the tab directly into the given state; selectOtherBoardTab delegates here with no extra
 * logic.
 */
private fun selectBoardTab(state: MutableState<PvpBoardTab>, tab: PvpBoardTab) {
    state.value = tab
}

/**
 * Reads and writes of a Boolean MutableState go through these helpers, which add nothing beyond
 * value access.
 */
private fun MutableState<Boolean>.isPvpFlagSet(): Boolean = value

private fun MutableState<Boolean>.setPvpFlag(value: Boolean) {
    this.value = value
}

/**
 * Starts on the enemy board, the same default PvpBattleContent uses for its saved tab.
 */
private fun createBoardTabState(): MutableState<PvpBoardTab> = mutableStateOf(PvpBoardTab.ENEMY)

private fun currentPvpTab(state: MutableState<PvpBoardTab>): PvpBoardTab = state.value

private fun selectOtherBoardTab(state: MutableState<PvpBoardTab>, tab: PvpBoardTab) {
    selectBoardTab(state, tab)
}

internal fun emptyAction() {
}

// Starts the repeating turn vibration once, if enabled and the device has a vibrator.
private fun startTurnPulse(enabled: Boolean, pulseStarted: Ref.BooleanRef, vibrator: Vibrator?) {
    // The pulse starts only if it is enabled, has not already started on this flag, and a vibrator
    // exists and reports hardware. Calling again with the same flag does nothing until
    // stopTurnPulse clears it.
    if (enabled && !pulseStarted.element && vibrator != null && vibrator.hasVibrator()) {
        // VibrationEffect and amplitude control exist only from API 26 (O); older devices take the
        // deprecated pattern path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The repeat index 0 loops the whole waveform from its start until the vibration is
            // cancelled.
            vibrator.vibrate(
                VibrationEffect.createWaveform(TurnPulsePattern, TurnPulseAmplitudes, 0)
            )
        } else {
            // The legacy call uses the same on/off timings at the device's default strength; the
            // amplitudes are not used here.
            @Suppress("DEPRECATION")
            vibrator.vibrate(TurnPulsePattern, 0)
        }
        // The flag is set only after a vibrate call, so stopTurnPulse cancels only what this flag
        // actually started.
        pulseStarted.element = true
    }
}

/**
 * Cancels only when this flag shows a started pulse, then clears it so a later start can run
 * again.
 */
internal fun stopTurnPulse(pulseStarted: Ref.BooleanRef, vibrator: Vibrator?) {
    if (pulseStarted.element) vibrator?.cancel()
    pulseStarted.element = false
}

/**
 * ON_START starts the pulse and ON_STOP stops it; every other event is ignored. This lets the
 * pulse follow visibility (STARTED) rather than focus (RESUMED).
 */
internal fun onTurnPulseEvent(
    enabled: Boolean,
    pulseStarted: Ref.BooleanRef,
    vibrator: Vibrator?,
    source: LifecycleOwner,
    event: Lifecycle.Event
) {
    when (event) {
        Lifecycle.Event.ON_START -> startTurnPulse(enabled, pulseStarted, vibrator)
        Lifecycle.Event.ON_STOP -> stopTurnPulse(pulseStarted, vibrator)
        else -> Unit
    }
}

/**
 * Builds a DisposableEffect result that owns one started flag shared by the observer, the initial
 * check and the disposal, so starts and stops always agree on whether a pulse is running.
 */
internal fun observeTurnPulse(
    lifecycleOwner: LifecycleOwner,
    enabled: Boolean,
    vibrator: Vibrator?,
    disposableScope: DisposableEffectScope
): DisposableEffectResult {
    val pulseStarted = Ref.BooleanRef()
    val observer = LifecycleEventObserver { source, event ->
        onTurnPulseEvent(enabled, pulseStarted, vibrator, source, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Handles the state the lifecycle is already in when registered. If the observer has already
    // seen ON_START, the shared flag keeps this from starting a second pulse.
    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        startTurnPulse(enabled, pulseStarted, vibrator)
    } else {
        stopTurnPulse(pulseStarted, vibrator)
    }
    // Disposal unregisters the observer and then stops the pulse, so no later ON_START can restart
    // it.
    return disposableScope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopTurnPulse(pulseStarted, vibrator)
    }
}

@Composable
private fun pvpBattleBoardContent(
    view: PvpViewState,
    ui: MultiplayerUiState,
    onCellClick: (Cell) -> Unit,
    activeTab: MutableState<PvpBoardTab>,
    scope: BoxWithConstraintsScope
) {
    // The smaller constraint sets a square board, the same sizing rule as the landscape layout in
    // PvpBattleContent.
    val size = minOf(scope.maxWidth, scope.maxHeight)
    PvpBoard(
        view,
        currentPvpTab(activeTab),
        ui.actionPending,
        onCellClick,
        Modifier.size(size)
    )
}

/**
 * Shared result card. The title and its color depend on playerWon, and the body names the opponent
 * only on a loss.
 */
@Composable
internal fun battleResultPanel(
    playerWon: Boolean,
    opponentName: String,
    onMenu: () -> Unit
) {
    ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (playerWon) "ПОБЕДА" else "ПОРАЖЕНИЕ",
                style = MaterialTheme.typography.headlineLarge,
                color = if (playerWon) gold else ember
            )
            Text(
                text = if (playerWon) "Вы уничтожили все вражеские флоты." else "Победу одержал $opponentName.",
                style = MaterialTheme.typography.bodyLarge,
                color = parchment,
                textAlign = TextAlign.Center
            )
            PrimaryAction(
                text = "В МЕНЮ",
                modifier = Modifier.fillMaxWidth(),
                onClick = onMenu
            )
        }
    }
}

@Composable
private fun PvpInfoContent(
    state: PvpViewState,
    uiState: MultiplayerUiState
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Every player in the public state is listed, including the local one; the highlight marks
        // whose turn it is by turnPlayerId.
        state.publicState.players.forEach { player ->
            PvpPlayerRow(
                player = player,
                isMe = player.id == state.myPlayerId,
                isTurn = player.id == state.publicState.turnPlayerId
            )
        }
        // Shown while a shot awaits the host's confirmation, the same flag that locks the enemy
        // board.
        if (uiState.actionPending) {
            Text(
                text = "Ожидаем подтверждения хоста...",
                color = foam.copy(alpha = 0.60f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The view model's message is always shown, even when it is empty.
        Text(
            text = uiState.message,
            color = parchment,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun PvpPlayerRow(
    player: PvpPublicPlayer,
    isMe: Boolean,
    isTurn: Boolean
) {
    // The player whose turn it is gets a gold tint and border; other rows have a transparent
    // border, so every row keeps the same size.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(3.dp),
        color = if (isTurn) gold.copy(alpha = 0.13f) else seaGlass.copy(alpha = 0.34f),
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            if (isTurn) gold.copy(alpha = 0.55f) else Color.Transparent
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The name takes the remaining width, which pushes the marker and ship count to the
            // right edge.
            Text(
                text = player.name,
                modifier = Modifier.weight(1f),
                color = if (isMe) gold else parchment,
                style = MaterialTheme.typography.titleMedium
            )
            if (isMe) {
                Text("ВЫ  ", color = gold, style = MaterialTheme.typography.labelLarge)
            }
            // Shows ships remaining out of the total; the count turns ember once aliveShips
            // reaches 0.
            Text(
                "${player.aliveShips}/${player.totalShips}",
                color = if (player.aliveShips > 0) foam else ember,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * A titled alive/total counter whose border and value take the accent color; the caller supplies
 * the size through modifier.
 */
@Composable
private fun PvpCounter(
    title: String,
    alive: Int,
    total: Int,
    accent: Color,
    modifier: Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        color = seaGlass.copy(alpha = 0.52f),
        border = androidx.compose.foundation.BorderStroke(1.dp, accent.copy(alpha = 0.50f))
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = parchment, style = MaterialTheme.typography.labelMedium)
            Text("$alive/$total", color = accent, style = MaterialTheme.typography.titleMedium)
        }
    }
}

// Content of a PvP counter: a dimmed label above a "current / total" value.
@Composable
private fun PvpCounterContent(label: String, main: Int, reserve: Int, color: Color) {
    Column(
        Modifier.padding(9.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            label,
            color = foam.copy(alpha = .65f),
            style = MaterialTheme.typography.labelLarge
        )
        // Prints the two numbers with spaced slashes; for example, main 3 and reserve 5 read "3 /
        // 5".
        Text(
            "${main} / ${reserve}",
            color = color,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

@Composable
private fun PvpTargetSelector(pvp: PvpViewState, onTargetSelect: (Int) -> Unit) {
    // With no targets, nothing is drawn, not even the heading.
    if (pvp.targets.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("ЦЕЛЬ АТАКИ", color = gold, style = MaterialTheme.typography.labelLarge)
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            pvp.targets.forEach { player ->
                val selected = pvp.selectedTargetId == player.id
                // Each target takes an equal share of the row; for example, three opponents each
                // get a third of the width.
                Surface(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(3.dp))
                        .clickable { onTargetSelect(player.id) },
                    shape = RoundedCornerShape(3.dp),
                    color = if (selected) gold.copy(alpha = .18f) else seaGlass.copy(alpha = .38f),
                    border = BorderStroke(1.dp, if (selected) gold else gold.copy(alpha = .15f))
                ) {
                    PvpTargetPlayerInfo(player, selected)
                }
            }
        }
    }
}

@Composable
private fun PvpTargetPlayerInfo(player: PvpPublicPlayer, selected: Boolean) {
    Column(
        modifier = Modifier.padding(horizontal = 3.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The name is limited to one line so that long names do not make the tiles uneven in
        // height.
        Text(
            text = player.name,
            color = if (selected) gold else parchment,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            text = "${player.aliveShips}/${player.totalShips}",
            color = foam.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Two equal-width tabs; the selected one is decided only by comparing activeTab, and a tap reports
 * the tab through onTabSelect.
 */
@Composable
private fun PvpTabs(
    activeTab: PvpBoardTab,
    onTabSelect: (PvpBoardTab) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        PvpTab(
            label = "ВРАЖЕСКИЙ ФЛОТ",
            selected = activeTab == PvpBoardTab.ENEMY,
            modifier = Modifier.weight(1f),
            onClick = { onTabSelect(PvpBoardTab.ENEMY) },
        )
        PvpTab(
            label = "МОЙ ФЛОТ",
            selected = activeTab == PvpBoardTab.OWN,
            modifier = Modifier.weight(1f),
            onClick = { onTabSelect(PvpBoardTab.OWN) },
        )
    }
}

@Composable
private fun PvpTab(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Same clip-then-clickable order as TransportTile, so the ripple follows the rounded corners.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(3.dp),
        color = if (selected) gold.copy(alpha = 0.18f) else seaGlass.copy(alpha = 0.36f),
        border = BorderStroke(
            1.dp,
            if (selected) gold else gold.copy(alpha = 0.14f),
        ),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 3.dp, vertical = 8.dp),
            color = if (selected) gold else foam.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}

// Draws either the selected enemy's board (shootable on our turn) or the player's own fleet.
// The last attack is flashed only on the board of the player it targeted.
@Composable
private fun PvpBoard(
    state: PvpViewState,
    tab: PvpBoardTab,
    actionPending: Boolean,
    onShoot: (Cell) -> Unit,
    modifier: Modifier
) {
    // The last attack in the public state is shared by every board; each branch below flashes it
    // only if it hit the board being drawn.
    val lastAttack = state.publicState.lastAttack
    if (tab == PvpBoardTab.ENEMY) {
        // With no selected target there is no enemy board to draw, so nothing is rendered for this
        // tab.
        val target = state.selectedTarget ?: return
        // For example, if the last attack targeted player 2 but player 3 is selected, the flash is
        // null and no impact cell is drawn.
        val pvpAttackFlash = lastAttack.takeIf { it?.targetId == target.id }?.cell
        // Only sunk cells are revealed as ships on an enemy board, so intact enemy ships stay
        // hidden. Taps are accepted only on our turn, with no winner and no shot pending.
        BattleBoard(
            boardSize = state.boardSize,
            terrain = state.terrain,
            visibleShips = target.sunkCells,
            attacks = target.attacks,
            sunkCells = target.sunkCells,
            highlightedCells = emptySet(),
            impactCells = setOfNotNull(pvpAttackFlash),
            highlightColor = ember,
            interactive = state.myTurn && state.winnerId == null && !actionPending,
            onCellTap = onShoot,
            modifier = modifier,
            contentDescription = "Флот ${target.name}"
        )
    } else {
        // The local player is looked up by id for their recorded attacks; if no player is found,
        // the attack list is empty.
        val me = state.publicState.players.firstOrNull { it.id == state.myPlayerId }
        // Every cell of every own ship is drawn as occupied, while the sunk set contains only the
        // cells of ships whose isSunk is true.
        val myOccupied = state.myShips.flatMap { it.cells }.toSet()
        val mySunk = state.myShips.filter { ship -> ship.isSunk }.flatMap { it.cells }.toSet()
        // The flash appears here only when the last attack targeted the local player, showing
        // where the enemy's shot landed.
        val pvpAttackFlash = lastAttack.takeIf { it?.targetId == state.myPlayerId }?.cell
        // The own board is view-only: interactive is false and taps are ignored.
        BattleBoard(
            boardSize = state.boardSize,
            terrain = state.terrain,
            visibleShips = myOccupied,
            attacks = me?.attacks.orEmpty(),
            sunkCells = mySunk,
            highlightedCells = emptySet(),
            impactCells = setOfNotNull(pvpAttackFlash),
            highlightColor = ember,
            interactive = false,
            onCellTap = {},
            modifier = modifier,
            contentDescription = "Мой флот"
        )
    }
}
