/*
 * Renders the multiplayer view that matches the current phase in the UI state and wires each
 * view's callbacks to view-model methods. Setup gets the most wiring: server, room, name and token
 * edits, create or join, invite copy and scan, and a permission request that launches the given
 * permissions array. Connecting shows only the status text and a cancel action. Battle and
 * finished share one view, and error shows a retry action.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerPhase
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerUiState
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel

// ══════════════════════════════════════════════════════════════════════════════
//  MULTIPLAYER SCREEN  – content shown for the current multiplayer phase

@Composable
private fun MultiplayerScreenContent(
    onBack: () -> Unit,
    viewModel: MultiplayerViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    permissions: Array<String>,
    uiStateHolder: State<MultiplayerUiState>,
    serverInputLockedHolder: MutableState<Boolean>,
) {
    // Reading the holder through delegation inside this composable subscribes it, so each new UI
    // state recomposes the screen.
    val uiState by uiStateHolder
    // This is only read here and passed on to setup.
    val serverInputLocked by serverInputLockedHolder

    // In ERROR, the status text is shown when error is null.
    when (uiState.phase) {
        // ── Setup ─────────────────────────────────────────────────────────────
        MultiplayerPhase.SETUP -> MultiplayerSetup(
            uiState,
            serverInputLocked,
            onBack,
            viewModel::updateServerUrl,
            viewModel::createGame,
            viewModel::joinGame,
            viewModel::updateRoomCode,
            { permissionLauncher.launch(permissions) },
            viewModel::copyInvite,
            viewModel::updatePlayerName,
            viewModel::resetServerSettings,
            viewModel::updateToken,
            viewModel::handleScannedInvite,
        )

        // ── Connecting ────────────────────────────────────────────────────────
        MultiplayerPhase.CONNECTING -> ConnectingContent(
            uiState.status,
            onBack,
            viewModel::cancelConnection,
        )

        // ── Battle / finished ────────────────────────────────────────────────
        MultiplayerPhase.BATTLE, MultiplayerPhase.FINISHED -> PvpBattleContent(
            uiState,
            viewModel::onEnemyCellClick,
            viewModel::sendReaction,
            onBack,
        )

        // ── Error ─────────────────────────────────────────────────────────────
        MultiplayerPhase.ERROR -> PvpErrorContent(
            uiState.error ?: uiState.status,
            viewModel::retry,
            onBack,
        )
    }
}
