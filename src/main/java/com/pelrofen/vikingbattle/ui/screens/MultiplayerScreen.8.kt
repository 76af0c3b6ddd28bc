package com.pelrofen.vikingbattle.ui.screens

import android.content.res.Configuration
import android.os.Vibrator
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerUiState
import kotlinx.coroutines.delay

// The PvP battle content composable, which lays out the info panel, target selector,
// board tabs, turn banner and winner dialog.
@Composable
private fun PvpBattleContent(
    state: MultiplayerUiState,
    onShoot: (Cell) -> Unit,
    onTargetSelect: (Int) -> Unit,
    onBack: () -> Unit,
) {
    // Without PvP state there is nothing to draw, so nothing is emitted, including the winner
    // dialog.
    val pvp = state.pvp ?: return
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Saved across configuration changes, so the chosen board tab survives rotating between the
    // portrait and landscape layouts.
    var activeTab by rememberSaveable { mutableStateOf(PvpBoardTab.MyGuildName) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val vibrator = remember(context) { context.getSystemService(Vibrator::class.java) }
    var showTurnBanner by remember { mutableStateOf(false) }
    // The pulse runs only on our turn, with no winner yet and no shot awaiting a response.
    val showPulse = pvp.myTurn && pvp.winnerId == null && !state.actionPending

    // Any key change cancels the pending delay and restarts this block, so each new turn shows the
    // banner for a full 2 seconds. When the pulse is off, the banner is hidden immediately.
    LaunchedEffect(pvp.publicState.turnPlayerId, pvp.myPlayerId, pvp.winnerId, state.actionPending) {
        if (!showPulse) {
            showTurnBanner = false
            return@LaunchedEffect
        }

        showTurnBanner = true
        delay(2_000)
        showTurnBanner = false
    }

    // Keyed on showPulse, so the vibration stops in onDispose as soon as our turn ends or this
    // screen leaves composition. Without a vibrator service, nothing is registered.
    DisposableEffect(showPulse, lifecycleOwner) {
        if (!showPulse || vibrator == null) return@DisposableEffect onDispose {}

        fun startPulseIfResumed() {
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                vibrator.startAttention()
            }
        }

        // Stops the vibration while paused and starts it again on resume, so it only runs while
        // the screen is in the foreground.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> startPulseIfResumed()
                Lifecycle.Event.ON_PAUSE -> vibrator.stopAttention()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        startPulseIfResumed()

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
        // Landscape splits into a scrollable info pane (42%) and a board pane (58%).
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
                    // The board is sized to the smaller of the available width and height, keeping
                    // it square and fully visible.
                    BoxWithConstraints(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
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
                // In portrait the board takes the full width inside the scrolling column.
                PvpBoard(
                    pvp,
                    activeTab,
                    state.actionPending,
                    onShoot,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // This is drawn after the layout in the same Box, so it overlays the content. It slides in
        // from half its own height above.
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

    val winnerId = pvp.winnerId
    if (winnerId != null) {
        val iWon = winnerId == pvp.myPlayerId
        // Falls back to a generic opponent label when the winner is not in the player list.
        val winnerName = pvp.publicState.players.firstOrNull { it.id == winnerId }?.name
            ?: "Соперник"
        // The dialog cannot be dismissed by back press or an outside tap, so leaving goes through
        // onBack.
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
