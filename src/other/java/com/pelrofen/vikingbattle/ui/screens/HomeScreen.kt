/*
 * Draws the main menu over an ocean backdrop and hands each menu button to a callback from the
 * caller, so navigation and saving happen outside this screen. HomeScreen keeps only short-lived
 * UI state: a tap counter on the title, flags for which dialog is open, and local copies of the
 * GameDebugFlags switches. Five presses on the title open a password dialog. A matching entry
 * opens a flags dialog whose switches write both the local copies and GameDebugFlags. A review
 * prompt opens when progress reports a pending review and ReviewPromptPolicy agrees, and its
 * outcome goes back through the onReview callbacks with millisecond timestamps.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.model.GameDebugFlags
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.domain.model.ReviewPromptPolicy
import com.pelrofen.vikingbattle.ui.components.FantasyIcon
import com.pelrofen.vikingbattle.ui.components.FantasyIcons
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.components.ReviewDialog
import com.pelrofen.vikingbattle.ui.components.VikingButton

/**
 * Compared against the trimmed dialog input, so leading or trailing spaces typed by the user still
 * match.
 */
private const val DEBUG_SETTINGS_PASSWORD = "demo_cat"

/**
 * Renders the menu from the given progress, which it only reads: coins, unlocked campaign count,
 * achievement count, review state and sound settings. Every change to that data is requested
 * through the callbacks, and the screen redraws once the caller passes in new progress.
 */
@Composable
fun HomeScreen(
    progress: PlayerProgress,
    onReviewShown: (Long) -> Unit,
    onReviewNeverAsk: () -> Unit,
    onReviewRating: (Int, String) -> Unit,
    onReviewStoreOpened: (Long) -> Unit,
    onMultiplayer: () -> Unit,
    onFreeBattle: () -> Unit,
    onCampaigns: () -> Unit,
    onAchievements: () -> Unit,
    onGlossary: () -> Unit,
    onArsenal: () -> Unit,
    onUnlockArsenal: () -> Unit,
    onUnlockAdditionalWeapons: () -> Unit,
    onSoundEnabledChange: (Boolean) -> Unit,
    onHitSoundsEnabledChange: (Boolean) -> Unit
) {
    // Counts title presses. It resets to zero after the fifth press, when the debug dialog opens,
    // or when a single press is held longer than two seconds. Presses spread out over time still
    // add up toward five.
    var taps by remember { mutableStateOf(0) }
    // The two debug dialogs are mutually exclusive in practice. The password dialog clears its own
    // flag before setting showDebugFlags on a correct entry.
    var showDebugPassword by remember { mutableStateOf(false) }
    var showDebugFlags by remember { mutableStateOf(false) }
    var debugPasswordInput by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf(false) }
    // These four local copies are what the debug Switches read, so they drive the redraw. They are
    // seeded from GameDebugFlags only on first composition and refreshed again each time the
    // password is accepted.
    var revealEnemyShips by remember { mutableStateOf(GameDebugFlags.revealEnemyShips) }
    var unlockCampaigns by remember { mutableStateOf(GameDebugFlags.unlockCampaigns) }
    var unlockArsenal by remember { mutableStateOf(GameDebugFlags.unlockArsenal) }
    var unlockAdditionalWeapons by remember { mutableStateOf(GameDebugFlags.unlockAdditionalWeapons) }
    var showSoundSettings by remember { mutableStateOf(false) }
    // rememberSaveable keeps the open prompt and its timestamp across configuration changes such
    // as rotation. Without it the prompt would vanish and the effect below could reopen it with a
    // new time.
    var showReview by rememberSaveable { mutableStateOf(false) }
    var reviewShownAt by rememberSaveable { mutableStateOf(0L) }

    // Opens the review prompt when a review is pending and the policy allows it.
    LaunchedEffect(progress.reviewPending) {
        // Skips when nothing is pending or a prompt is already up. Because the effect is keyed on
        // reviewPending, it reruns only when that value changes, not on every recomposition.
        if (!progress.reviewPending || showReview) return@LaunchedEffect
        val now = System.currentTimeMillis()
        // Uses one captured time both for the policy check and for reviewShownAt, so the stored
        // timestamp is exactly the instant the policy approved.
        if (ReviewPromptPolicy.shouldShow(progress, true, now, false)) {
            reviewShownAt = now
            showReview = true
        }
    }

    OceanBackdrop(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            FantasyIcon(
                icon = FantasyIcons.Battle,
                modifier = Modifier
                    .height(116.dp)
                    .width(116.dp)
            )
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = "VIKING: BATTLE",
                color = Color(0xFFF5E199),
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center,
                // Five taps on the title open the debug password dialog.
                modifier = Modifier.pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            // Takes the first pointer that is down in this event. Events with no
                            // pressed pointer, such as releases and moves with nothing held, are
                            // ignored by the outer loop.
                            val down = awaitPointerEvent().changes.firstOrNull { it.pressed }
                            if (down != null) {
                                taps++
                                if (taps >= 5) {
                                    // Opening the dialog and resetting the count together means a
                                    // sixth press starts a fresh count of one.
                                    showDebugPassword = true; taps = 0
                                }
                                // After counting a press, waits here until every pointer is
                                // released. A long hold therefore counts as one press, not one per
                                // pointer event.
                                val start = System.currentTimeMillis()
                                while (awaitPointerEvent().changes.any { it.pressed }) {
                                    // A press held past 2000 ms discards the count so far. For
                                    // example, three quick taps followed by a long hold leave the
                                    // counter at zero. The break leaves only this inner wait, and
                                    // the outer loop keeps listening.
                                    if (System.currentTimeMillis() - start > 2000) {
                                        taps = 0; break
                                    }
                                }
                            }
                        }
                    }
                }
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "The Ocean Awaits",
                color = Color(0xFFD9EEF8),
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(34.dp))
            VikingButton(
                text = "Free Battle",
                icon = FantasyIcons.Cannon,
                onClick = onFreeBattle
            )
            Spacer(modifier = Modifier.height(12.dp))
            VikingButton(
                text = "Multiplayer",
                icon = FantasyIcons.Wave,
                subtitle = "1 vs 1 on one device",
                onClick = onMultiplayer
            )
            Spacer(modifier = Modifier.height(12.dp))
            VikingButton(
                text = "Campaigns",
                icon = FantasyIcons.Fleet,
                subtitle = "${progress.unlockedCampaignIds.size} unlocked",
                onClick = onCampaigns
            )
            Spacer(modifier = Modifier.height(12.dp))
            VikingButton(
                text = "Achievements",
                icon = FantasyIcons.Star,
                subtitle = "${progress.completedAchievementCount} done",
                onClick = onAchievements
            )
            Spacer(modifier = Modifier.height(12.dp))
            VikingButton(
                text = "Glossary",
                icon = FantasyIcons.Scroll,
                subtitle = "Ships and naval terms",
                onClick = onGlossary
            )
            Spacer(modifier = Modifier.height(12.dp))
            VikingButton(
                text = "Arsenal",
                icon = FantasyIcons.Coin,
                subtitle = "${progress.coins} coins",
                onClick = onArsenal
            )
        }
    }

    // The password dialog holds no state of its own. Its text and error flag live here, so the
    // dialog closing or reopening does not lose them.
    if (showDebugPassword) {
        DebugPasswordDialog(
            text = debugPasswordInput,
            error = passwordError,
            onTextChange = { debugPasswordInput = it; passwordError = false },
            onConfirm = {
                if (debugPasswordInput.trim() == DEBUG_SETTINGS_PASSWORD) {
                    // Rereads GameDebugFlags just before opening the flags dialog, so the switches
                    // show the current global values even if those changed since this screen first
                    // composed.
                    revealEnemyShips = GameDebugFlags.revealEnemyShips
                    unlockCampaigns = GameDebugFlags.unlockCampaigns
                    unlockArsenal = GameDebugFlags.unlockArsenal
                    unlockAdditionalWeapons = GameDebugFlags.unlockAdditionalWeapons
                    showDebugPassword = false
                    showDebugFlags = true
                } else {
                    // A wrong entry shows the error and clears the field. The error flag is
                    // cleared again as soon as the user types, through onTextChange.
                    passwordError = true
                    debugPasswordInput = ""
                }
            },
            onDismiss = {
                showDebugPassword = false
                debugPasswordInput = ""
                passwordError = false
            }
        )
    }

    if (showDebugFlags) {
        // Each switch callback updates the local copy for the redraw and writes the same value to
        // GameDebugFlags. Turning Arsenal or Additional Weapons on also calls the matching unlock
        // callback. Turning them off calls nothing, so whatever that callback did is not undone
        // here.
        DebugFlagsDialog(
            revealEnemyShips = revealEnemyShips,
            unlockCampaigns = unlockCampaigns,
            unlockArsenal = unlockArsenal,
            unlockAdditionalWeapons = unlockAdditionalWeapons,
            onRevealEnemyShipsChange = {
                revealEnemyShips = it
                GameDebugFlags.revealEnemyShips = it
            },
            onUnlockCampaignsChange = {
                unlockCampaigns = it
                GameDebugFlags.unlockCampaigns = it
            },
            onUnlockArsenalChange = {
                unlockArsenal = it
                GameDebugFlags.unlockArsenal = it
                if (it) onUnlockArsenal()
            },
            onUnlockAdditionalWeaponsChange = {
                unlockAdditionalWeapons = it
                GameDebugFlags.unlockAdditionalWeapons = it
                if (it) onUnlockAdditionalWeapons()
            },
            onDismiss = { showDebugFlags = false }
        )
    }

    if (showSoundSettings) {
        // The switches read progress directly and keep no local copy. A toggle shows its new
        // position only after the caller saves it and passes in updated progress.
        SoundSettingsDialog(
            soundEnabled = progress.soundEnabled,
            hitSoundsEnabled = progress.hitSoundsEnabled,
            onSoundEnabledChange = onSoundEnabledChange,
            onHitSoundsEnabledChange = onHitSoundsEnabledChange,
            onDismiss = { showSoundSettings = false }
        )
    }

    if (showReview) {
        // onShown closes the prompt and reports the current time. Never-ask and rating report
        // their own outcome first and then the earlier reviewShownAt, not a fresh time. Opening
        // the store reports a fresh timestamp through its own callback.
        ReviewDialog(
            onShown = {
                val now = System.currentTimeMillis()
                reviewShownAt = now
                showReview = false
                onReviewShown(now)
            },
            onNeverAsk = {
                onReviewNeverAsk()
                onReviewShown(reviewShownAt)
            },
            onRating = { rating, comment ->
                onReviewRating(rating, comment)
                onReviewShown(reviewShownAt)
            },
            onStoreOpened = {
                onReviewStoreOpened(System.currentTimeMillis())
            }
        )
    }
}

/**
 * Stateless text-entry dialog. Tapping outside the dialog and pressing Cancel both call onDismiss,
 * which in HomeScreen also clears the typed text and the error.
 */
@Composable
private fun DebugPasswordDialog(
    text: String,
    error: Boolean,
    onTextChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Debug") },
        text = {
            Column {
                Text("Enter the debug password.", modifier = Modifier.padding(bottom = 8.dp))
                OutlinedTextField(
                    value = text,
                    onValueChange = onTextChange,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") }
                )
                // The error line appears only after a failed confirm and disappears on the next
                // keystroke, because HomeScreen resets error in onTextChange.
                if (error) {
                    Text(
                        text = "Wrong password.",
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = onConfirm) { Text("Unlock") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

/**
 * Four labelled switches bound to the values passed in. Each change is handed straight to its
 * callback. Close and tapping outside both call onDismiss, which only hides the dialog, so toggles
 * take effect immediately rather than on close.
 */
@Composable
private fun DebugFlagsDialog(
    revealEnemyShips: Boolean,
    unlockCampaigns: Boolean,
    unlockArsenal: Boolean,
    unlockAdditionalWeapons: Boolean,
    onRevealEnemyShipsChange: (Boolean) -> Unit,
    onUnlockCampaignsChange: (Boolean) -> Unit,
    onUnlockArsenalChange: (Boolean) -> Unit,
    onUnlockAdditionalWeaponsChange: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Debug") },
        text = {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Switch(checked = revealEnemyShips, onCheckedChange = onRevealEnemyShipsChange)
                    Text(
                        "Reveal enemy ships",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Switch(checked = unlockCampaigns, onCheckedChange = onUnlockCampaignsChange)
                    Text(
                        "Unlock all campaigns",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Switch(checked = unlockArsenal, onCheckedChange = onUnlockArsenalChange)
                    Text(
                        "Unlock Arsenal",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Switch(
                        checked = unlockAdditionalWeapons,
                        onCheckedChange = onUnlockAdditionalWeaponsChange
                    )
                    Text(
                        "Unlock Additional Weapons",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Close") } }
    )
}

/**
 * Same layout as the debug switches, but bound to the saved sound settings. Closing only hides the
 * dialog, because each toggle has already been sent to its callback.
 */
@Composable
private fun SoundSettingsDialog(
    soundEnabled: Boolean,
    hitSoundsEnabled: Boolean,
    onSoundEnabledChange: (Boolean) -> Unit,
    onHitSoundsEnabledChange: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Sound") },
        text = {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The two switches are independent here: turning all sounds off leaves the
                    // hit-effects switch enabled and keeps its own value.
                    Switch(checked = soundEnabled, onCheckedChange = onSoundEnabledChange)
                    Text(
                        "Turn all sounds on",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Switch(checked = hitSoundsEnabled, onCheckedChange = onHitSoundsEnabledChange)
                    Text(
                        "Turn hit effects on",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Close") } }
    )
}
