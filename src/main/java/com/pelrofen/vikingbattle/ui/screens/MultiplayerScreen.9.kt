package com.pelrofen.vikingbattle.ui.screens

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerUiState
import com.pelrofen.vikingbattle.ui.multiplayer.PvpViewState
import com.pelrofen.vikingbattle.ui.theme.ember
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import kotlin.jvm.internal.Ref

@Composable
private fun PvpInfo(
    ui: MultiplayerUiState,
    view: PvpViewState,
    onExit: () -> Unit
) {
    ScreenHeader(
        title = "Игра с друзьями",
        subtitle = ui.status,
        onBack = onExit
    )

    ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
        pvpInfoContent(view, ui)
    }
}

/**
 * Waveform timings in ms, alternating off/on from an initial 0 ms off: buzz 80, pause 140, buzz
 * 60, pause 900, so one cycle lasts 1220 ms.
 */
private val TurnPulsePattern = longArrayOf(0, 80, 140, 60, 900)
/**
 * Must match TurnPulsePattern in length or createWaveform throws; values are 0..255 and the 0
 * entries fall on the pause slots.
 */
private val TurnPulseAmplitudes = intArrayOf(0, 90, 0, 55, 0)

private fun selectBoardTab(state: MutableState<PvpBoardTab>, it: PvpBoardTab) {
    state.value = it
}

private fun MutableState<Boolean>.isPvpFlagSet(): Boolean = value

private fun MutableState<Boolean>.setPvpFlag(value: Boolean) {
    this.value = value
}

private fun createBoardTabState(): MutableState<PvpBoardTab> = mutableStateOf(PvpBoardTab.ENEMY)

private fun currentPvpTab(state: MutableState<PvpBoardTab>): PvpBoardTab = state.value

private fun selectOtherBoardTab(state: MutableState<PvpBoardTab>, it: PvpBoardTab) {
    selectBoardTab(state, it)
}

internal fun emptyAction() {
}

// Starts the repeating turn vibration once, if enabled and the device has a vibrator.
private fun startTurnPulse(enabled: Boolean, pulseStarted: Ref.BooleanRef, vibrator: Vibrator?) {
    // The flag keeps a second start, from a lifecycle event or the initial state check, from
    // restarting the waveform.
    if (enabled && !pulseStarted.element && vibrator != null && vibrator.hasVibrator()) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index 0 loops the whole pattern until cancel() is called.
            vibrator.vibrate(
                VibrationEffect.createWaveform(TurnPulsePattern, TurnPulseAmplitudes, 0)
            )
        } else {
            // Before API 26 amplitudes are not supported, so only the timings are used, with the
            // same loop from index 0.
            @Suppress("DEPRECATION")
            vibrator.vibrate(TurnPulsePattern, 0)
        }
        pulseStarted.element = true
    }
}

internal fun stopTurnPulse(pulseStarted: Ref.BooleanRef, vibrator: Vibrator?) {
    // Cancels only a pulse this flag started, so a stop with nothing running leaves the vibrator
    // alone.
    if (pulseStarted.element) vibrator?.cancel()
    pulseStarted.element = false
}

internal fun onTurnPulseEvent(
    enabled: Boolean,
    pulseStarted: Ref.BooleanRef,
    vibrator: Vibrator?,
    source: LifecycleOwner,
    event: Lifecycle.Event
) {
    when (event) {
        Lifecycle.Event.ON_START -> startTurnPulse(enabled, pulseStarted, vibrator)
        // Stopping on ON_STOP keeps the pulse from running while the screen is in the background;
        // ON_START starts it again.
        Lifecycle.Event.ON_STOP -> stopTurnPulse(pulseStarted, vibrator)
        else -> Unit
    }
}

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
    // addObserver can replay ON_START for an owner already started, so the check below may call
    // start twice and relies on the flag.
    lifecycleOwner.lifecycle.addObserver(observer)
    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        startTurnPulse(enabled, pulseStarted, vibrator)
    } else {
        stopTurnPulse(pulseStarted, vibrator)
    }
    // Removes the observer before stopping so no later event can restart the pulse after disposal.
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
    // The smaller side keeps the board square and inside both constraints.
    val size = minOf(scope.maxWidth, scope.maxHeight)
    PvpBoard(
        view,
        currentPvpTab(activeTab),
        ui.actionPending,
        onCellClick,
        Modifier.size(size)
    )
}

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
