/*
 * The home menu over an ocean backdrop. The outer HomeScreen owns the short-lived UI state (the
 * review prompt and its timestamp, the rune tap counter, the password sheet, the debug switches and
 * the sound dialog) and hands every menu button and every change of saved data to a callback from
 * the caller, so navigation and saving happen outside this screen. Five taps on the rune ᛒ open
 * the password sheet; the matching code opens the debug flags. A review prompt opens when progress
 * reports a pending review and ReviewPromptPolicy agrees, or by the rating rune, and its outcome
 * goes back through the onReview callbacks with millisecond timestamps.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelrofen.vikingbattle.domain.model.Campaigns
import com.pelrofen.vikingbattle.domain.model.GameDebugFlags
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.domain.model.ReviewPromptPolicy
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.ReviewDialog
import com.pelrofen.vikingbattle.ui.components.RuneBadge
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.components.StatPill
import com.pelrofen.vikingbattle.ui.theme.abyss
import com.pelrofen.vikingbattle.ui.theme.blood
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.seaGlass
import com.pelrofen.vikingbattle.ui.theme.tide

/**
 * Renders the menu from the given progress, which it only reads. Every change to that data is
 * requested through the callbacks, and the screen redraws once the caller passes in new progress.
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
    // rememberSaveable keeps the open prompt and its timestamp across configuration changes, so
    // the effect below does not reopen it with a new time.
    val reviewShownAt = rememberSaveable { mutableStateOf(0L) }
    val showReview = rememberSaveable { mutableStateOf(false) }
    val debugTapCount = remember { mutableStateOf(0) }
    val passwordInput = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf(false) }
    val showPasswordDialog = remember { mutableStateOf(false) }
    val showSoundSettings = remember { mutableStateOf(false) }
    // The debug switches read these copies; they are seeded from GameDebugFlags each time the
    // code is accepted.
    val revealEnemyShips = remember { mutableStateOf(GameDebugFlags.revealEnemyShips) }
    val unlockCampaigns = remember { mutableStateOf(GameDebugFlags.unlockCampaigns) }
    val unlockArsenal = remember { mutableStateOf(GameDebugFlags.unlockArsenal) }
    val unlockWeapons = remember { mutableStateOf(GameDebugFlags.unlockAdditionalWeapons) }
    val showDebugMenu = remember { mutableStateOf(false) }

    // Opens the review prompt when a review is pending and the policy allows it. Keyed on
    // reviewPending, so it reruns only when that value changes.
    LaunchedEffect(progress.reviewPending) {
        if (!progress.reviewPending || showReview.value) return@LaunchedEffect
        val now = System.currentTimeMillis()
        if (ReviewPromptPolicy.shouldShow(progress, true, now, false)) {
            reviewShownAt.value = now
            showReview.value = true
        }
    }

    OceanBackdrop(modifier = Modifier.fillMaxSize()) {
        HomeScreen(
            onFreeBattle = onFreeBattle,
            onMultiplayer = onMultiplayer,
            onCampaigns = onCampaigns,
            onAchievements = onAchievements,
            progress = progress,
            onGlossary = onGlossary,
            onWeapons = onArsenal,
            reviewShownAt = reviewShownAt,
            showReview = showReview,
            debugTapCount = debugTapCount,
            passwordInput = passwordInput,
            passwordError = passwordError,
            showPasswordDialog = showPasswordDialog,
            showSoundSettings = showSoundSettings,
        )
    }

    if (showPasswordDialog.value) {
        DebugPasswordDialog(
            password = passwordInput.value,
            hasError = passwordError.value,
            onPasswordChange = { onCategoryChanged(passwordInput, passwordError, it) },
            onSubmit = {
                onCodeEntered(
                    passwordInput, showPasswordDialog, passwordError,
                    revealEnemyShips, unlockCampaigns, unlockArsenal, unlockWeapons, showDebugMenu
                )
            },
            onDismiss = { dismissCodeSheet(showPasswordDialog, passwordInput, passwordError) }
        )
    }

    if (showDebugMenu.value) {
        DebugFlagsDialog(
            revealEnemyShips = revealEnemyShips.value,
            unlockCampaigns = unlockCampaigns.value,
            unlockArsenal = unlockArsenal.value,
            unlockAdditionalWeapons = unlockWeapons.value,
            onRevealEnemyShipsChange = { onRevealEnemyShipsChanged(revealEnemyShips, it) },
            onUnlockCampaignsChange = { onUnlockCampaignsChanged(unlockCampaigns, it) },
            onUnlockArsenalChange = { onUnlockArsenalChanged(unlockArsenal, it, onUnlockArsenal) },
            onUnlockAdditionalWeaponsChange = {
                onUnlockWeaponsChanged(unlockWeapons, it, onUnlockAdditionalWeapons)
            },
            onClose = { hideDebugMenu(showDebugMenu) }
        )
    }

    if (showSoundSettings.value) {
        // The switches read progress directly; a toggle moves once the caller saves it.
        SoundSettingsDialog(
            enabled = progress.soundEnabled,
            hitSoundsEnabled = progress.hitSoundsEnabled,
            onChange = onSoundEnabledChange,
            onHitSoundsChange = onHitSoundsEnabledChange,
            onClose = { hideDialog(showSoundSettings) }
        )
    }

    if (showReview.value) {
        // ReviewDialog ends never-ask, rating and the store button with onDismiss, so the shown
        // time is reported there alone, once per prompt.
        ReviewDialog(
            onDismiss = { dismissAndReport(onReviewShown, showReview, reviewShownAt) },
            onNeverAsk = onReviewNeverAsk,
            onRating = onReviewRating,
            onStoreOpened = { reportTimestamp(onReviewStoreOpened) }
        )
    }
}

// Builds the home menu as one scrolling column: a header row, an animated ship, the title, a
// parchment panel filled from the player's progress, the navigation buttons, a row of rune badges
// and a footer. Besides its scroll position, the screen keeps no state of its own. Every button
// only forwards to a lambda from the caller. The seven MutableState parameters belong to the
// caller and are only handed on to the rune-row helpers, so their values outlive recompositions of
// this screen.
// Body of the home menu: the header row, the title block, the parchment panel,
// the action buttons, the rune row and the footer line.
@Composable
fun HomeScreen(
    onFreeBattle: () -> Unit,
    onMultiplayer: () -> Unit,
    onCampaigns: () -> Unit,
    onAchievements: () -> Unit,
    progress: PlayerProgress,
    onGlossary: () -> Unit,
    onWeapons: () -> Unit,
    reviewShownAt: MutableState<Long>,
    showReview: MutableState<Boolean>,
    debugTapCount: MutableState<Int>,
    passwordInput: MutableState<String>,
    passwordError: MutableState<Boolean>,
    showPasswordDialog: MutableState<Boolean>,
    showSoundSettings: MutableState<Boolean>,
) {
    // Modifier order matters here: safeDrawingPadding comes before verticalScroll, so insets stay
    // outside the scrolling area, while the padding after it is applied to the scrolled content.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
            // SpaceBetween pushes the two header labels to opposite edges of the full-width row.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("ᛉ  СЕВЕРНЫЙ ПРИЛИВ", color = foam, style = MaterialTheme.typography.labelLarge)
                Text("ГОД 1000", color = gold.copy(alpha = .8f), style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.height(12.dp))
            // The ship gets a fixed 132dp height because the scrolling column offers its children
            // no bounded maximum height.
            AnimatedLongship(Modifier.fillMaxWidth().height(132.dp))
            // A 41sp line height below the 47sp font size draws the two title lines tighter than
            // the default spacing.
            Text("МОРСКОЙ\nБОЙ", color = parchment, fontSize = 47.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp, textAlign = TextAlign.Center, lineHeight = 41.sp)
            Text("ЛЕГЕНДЫ АРХИПЕЛАГА", color = gold, letterSpacing = 3.sp, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 4.dp, bottom = 16.dp))
            // The panel content is read from progress, so it recomposes whenever the caller
            // supplies a new progress value.
            ParchmentPanel(Modifier.fillMaxWidth()) { ProgressSummary(progress) }

            Spacer(Modifier.height(16.dp))
            // Only this first action uses the primary style; every other action below is
            // secondary.
            PrimaryAction("СВОБОДНАЯ БИТВА", Modifier.fillMaxWidth(), onClick = onFreeBattle)
            Spacer(Modifier.height(9.dp))
            SecondaryAction("ИГРА С ДРУЗЬЯМИ", Modifier.fillMaxWidth(), onClick = onMultiplayer)
            Spacer(Modifier.height(9.dp))
            SecondaryAction("СЮЖЕТНЫЕ КАМПАНИИ", Modifier.fillMaxWidth(), onClick = onCampaigns)
            Spacer(Modifier.height(9.dp))
            SecondaryAction("ДОСТИЖЕНИЯ", Modifier.fillMaxWidth(), onClick = onAchievements)
            Spacer(Modifier.height(9.dp))
            // Both buttons take weight 1f, so they split the row width equally after the 9dp gap.
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(9.dp), Alignment.Top) {
                SecondaryAction("ГЛОССАРИЙ", Modifier.weight(1f), onClick = onGlossary)
                SecondaryAction("ОРУЖИЕ", Modifier.weight(1f), onClick = onWeapons)
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                RuneBadge("ᛟ")
                RuneBadge("ᚱ")
                // Touches on this rune are tracked through four shared states.
                RuneBadge("ᛒ", Modifier.pointerInput(Unit) {
                    // The handler is created inside pointerInput keyed on Unit, so the block is
                    // not restarted on recomposition and keeps the state objects passed at first
                    // composition.
                    // DebugTapGesture listens for taps for as long as the block runs.
                    with(DebugTapGesture(debugTapCount, passwordInput, passwordError, showPasswordDialog)) { invoke() }
                })
                // The icon reads progress.soundEnabled, while the toggle writes showSoundSettings; this
                // screen does not connect the two values itself.
                SoundRune(progress.soundEnabled, onClick = { openDialog(showSoundSettings) })
                // The rating helper gets reviewShownAt and showReview, which are separate from the four states
                // used by the rune touch handler.
                RatingRune(onClick = { openReviewPrompt(reviewShownAt, showReview) })
            }
            // The footer uses foam at 55% alpha so it reads as secondary to the header labels.
            Text("PvP по Bluetooth и Wi-Fi • боты • кампании • драконы", color = foam.copy(.55f), textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp, bottom = 8.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

// Renders a progress card: a title, a count of completed campaigns out of all campaigns, a
// progress bar and three stat pills. The private handlers below change caller-owned MutableState
// holders and the global GameDebugFlags for a dialog, a loading state, a code-entry sheet and a
// debug menu. A correct code in the sheet fills the debug menu's switch states from
// GameDebugFlags, then shows the menu. From then on, each switch handler writes both its local
// state and the matching flag, so the two stay equal.
@Composable
fun ProgressSummary(progress: PlayerProgress) {
    Column(Modifier.padding(14.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("\u041b\u0415\u0422\u041e\u041f\u0418\u0421\u042c", color = gold, style = MaterialTheme.typography.labelLarge)
            // The count is completed campaigns over the size of Campaigns.all; with 3 completed
            // out of 10, it reads 3/10.
            Text("${progress.completedCampaigns.size}/${Campaigns.all.size} \u0438\u0441\u0442\u043e\u0440\u0438\u0439", color = foam, style = MaterialTheme.typography.bodyMedium)
        }
        // The progress is passed as a lambda, so campaignsProgress is read when the bar draws, not
        // during composition.
        LinearProgressIndicator(
            progress = { progress.campaignsProgress },
            modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
            color = gold,
            trackColor = tide.copy(alpha = 0.22f),
        )
        // Each pill has weight 1f, so the three split the row width equally after the 8dp gaps.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatPill("\u043f\u043e\u0431\u0435\u0434", progress.victories.toString(), Modifier.weight(1f))
            StatPill("\u0431\u043e\u0451\u0432", progress.battlesPlayed.toString(), Modifier.weight(1f))
            StatPill("\u0440\u0443\u043d", progress.achievements.size.toString(), Modifier.weight(1f))
        }
    }
}

private fun openDialog(dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = true
}

private fun openReviewPrompt(shownAt: MutableState<Long>, showReview: MutableState<Boolean>) {
    // The shown time is recorded before the prompt flag is set.
    shownAt.value = System.currentTimeMillis()
    showReview.value = true
}

private fun onCategoryChanged(categoryCode: MutableState<String>, codeErrorShown: MutableState<Boolean>, it: String) {
    // Any edit clears an earlier error, so the error never stays shown while the user types a new
    // code.
    categoryCode.value = it
    codeErrorShown.value = false
}

private fun onCodeEntered(
    categoryCode: MutableState<String>,
    showCodeSheet: MutableState<Boolean>,
    codeErrorShown: MutableState<Boolean>,
    revealEnemyShips: MutableState<Boolean>,
    unlockCampaigns: MutableState<Boolean>,
    unlockArsenal: MutableState<Boolean>,
    unlockWeapons: MutableState<Boolean>,
    showDebugMenu: MutableState<Boolean>,
) {
    // The matching code opens the debug menu, seeded with the current flag values.
    if (categoryCode.value == "demo_cat") {
        // Clears the sheet and input, then copies the four flags into their switch states before
        // showing the menu. The switches then open at the current global values.
        showCodeSheet.value = false
        categoryCode.value = ""
        codeErrorShown.value = false
        revealEnemyShips.value = GameDebugFlags.revealEnemyShips
        unlockCampaigns.value = GameDebugFlags.unlockCampaigns
        unlockArsenal.value = GameDebugFlags.unlockArsenal
        unlockWeapons.value = GameDebugFlags.unlockAdditionalWeapons
        showDebugMenu.value = true
    } else {
        // On a wrong code, the input is cleared and the error is shown, but the sheet stays open
        // for another try.
        categoryCode.value = ""
        codeErrorShown.value = true
    }
}

private fun dismissCodeSheet(
    showCodeSheet: MutableState<Boolean>,
    categoryCode: MutableState<String>,
    codeErrorShown: MutableState<Boolean>,
) {
    // Resets all three values, so the sheet opens empty and without an error next time.
    showCodeSheet.value = false
    categoryCode.value = ""
    codeErrorShown.value = false
}

private fun onRevealEnemyShipsChanged(revealEnemyShips: MutableState<Boolean>, enabled: Boolean) {
    // The switch state and the global flag are set together, which keeps them equal for the next
    // time the menu is seeded.
    revealEnemyShips.value = enabled
    GameDebugFlags.revealEnemyShips = enabled
}

private fun onUnlockCampaignsChanged(unlockCampaigns: MutableState<Boolean>, enabled: Boolean) {
    unlockCampaigns.value = enabled
    GameDebugFlags.unlockCampaigns = enabled
}

private fun onUnlockArsenalChanged(unlockArsenal: MutableState<Boolean>, enabled: Boolean, onDebugUnlocked: () -> Unit) {
    unlockArsenal.value = enabled
    GameDebugFlags.unlockArsenal = enabled
    // The callback runs only when the switch is turned on; turning it off changes only the state
    // and the flag.
    if (enabled) onDebugUnlocked()
}

private fun onUnlockWeaponsChanged(unlockWeapons: MutableState<Boolean>, enabled: Boolean, onDebugUnlocked: () -> Unit) {
    unlockWeapons.value = enabled
    GameDebugFlags.unlockAdditionalWeapons = enabled
    // Same pattern as the arsenal handler: the callback fires only on enable.
    if (enabled) onDebugUnlocked()
}

private fun hideDebugMenu(showDebugMenu: MutableState<Boolean>) {
    showDebugMenu.value = false
}

private fun hideDialog(showDialog: MutableState<Boolean>) {
    // Does the reverse of openDialog.
    showDialog.value = false
}

// Draws an animated sound toggle button and provides helpers that close or submit a feedback
// prompt and then pass a held millisecond time to a report callback. The button's background,
// border and icon alpha all follow one infinite glow value, so they pulse together. The icon is
// drawn on a Canvas as a speaker body plus either arcs or a cross. The close and submit helpers
// report only when the held time is above zero. reportTimestamp instead always reports the current
// wall-clock time.
// Pulsing speaker button: draws sound waves when enabled and a cross when muted.
@Composable
private fun SoundRune(enabled: Boolean, onClick: () -> Unit) {
    // Glow runs from 0.55 to 1 over 1100 ms and then reverses, forever. Every alpha below is
    // linear in it: the background goes from 0.75+0.55*0.25=0.8875 to 1.0, and the border from
    // 0.7025 to 0.95.
    val glow by rememberInfiniteTransition(label = "sound rune").animateFloat(
        initialValue = 0.55f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1100), repeatMode = RepeatMode.Reverse),
        label = "sound rune glow"
    )

    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(seaGlass.copy(alpha = 0.75f + glow * 0.25f))
            .border(
                1.dp,
                gold.copy(alpha = 0.4f + glow * 0.55f),
                RoundedCornerShape(3.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(23.dp)) {
            // Enabled gold ranges in alpha from 0.8425 to 1.0, and muted foam from 0.46 to 0.55,
            // so the muted icon stays dimmer while still pulsing.
            val bone = if (enabled) gold.copy(alpha = 0.65f + glow * 0.35f) else foam.copy(alpha = 0.35f + glow * 0.2f)
            // boneLeft, 42% of the width, is the x where the cone's wide end sits. The rectangle
            // spans x 0 to 0.55*boneLeft and y 32%–68%, and the cone flares from there out to y
            // 18%–82%.
            val boneLeft = size.width * 0.42f
            drawRect(
                color = bone,
                topLeft = Offset(0f, size.height * 0.32f),
                size = Size(boneLeft * 0.55f, size.height * 0.36f)
            )
            drawPath(
                path = Path().apply {
                    moveTo(boneLeft * 0.55f, size.height * 0.32f)
                    lineTo(boneLeft, size.height * 0.18f)
                    lineTo(boneLeft, size.height * 0.82f)
                    lineTo(boneLeft * 0.55f, size.height * 0.68f)
                    close()
                },
                color = bone
            )

            if (enabled) {
                // With index 0 the arc's box is 0.3h tall at x 0.95*boneLeft. With index 1 it is
                // 0.58h tall at x 1.37*boneLeft and top 0.22h, so the second wave is larger and
                // further out. The sweep from -50° to 50° is centred on 3 o'clock, so both arcs
                // open rightward.
                repeat(2) { index ->
                    val radius = size.height * (0.3f + index * 0.28f)
                    drawArc(
                        color = bone,
                        startAngle = -50f,
                        sweepAngle = 100f,
                        useCenter = false,
                        topLeft = Offset(boneLeft * (0.95f + index * 0.42f), size.height * (0.36f - 0.14f * index)),
                        size = Size(size.width * 0.34f, radius),
                        style = Stroke(width = 1.6f)
                    )
                }
            } else {
                // This line and the next cross inside the box x 68%–95%, y 32%–68%, matching the
                // rectangle's vertical band.
                drawLine(
                    color = bone,
                    start = Offset(size.width * 0.68f, size.height * 0.32f),
                    end = Offset(size.width * 0.95f, size.height * 0.68f),
                    strokeWidth = 1.8f
                )
                drawLine(
                    color = bone,
                    start = Offset(size.width * 0.95f, size.height * 0.32f),
                    end = Offset(size.width * 0.68f, size.height * 0.68f),
                    strokeWidth = 1.8f
                )
            }
        }
    }
}

/**
 * The feedback is hidden before reporting, so it closes even when no time is reported.
 */
private fun dismissAndReport(onReport: (Long) -> Unit, feedbackVisible: MutableState<Boolean>, time: MutableState<Long>) {
    feedbackVisible.value = false
    if (time.value > 0L) {
        onReport(time.value)
    }
}

private fun invokeAndReport(onDismiss: () -> Unit, onReport: (Long) -> Unit, time: MutableState<Long>) {
    // onDismiss runs first; a time of zero or less skips the report.
    onDismiss()
    if (time.value > 0L) {
        onReport(time.value)
    }
}

private fun submitFeedbackAndReport(
    onSubmit: (Int, String) -> Unit,
    onReport: (Long) -> Unit,
    time: MutableState<Long>,
    rating: Int,
    comment: String
) {
    // Submission happens first, whether or not a time is reported afterwards.
    onSubmit(rating, comment)
    if (time.value > 0L) {
        onReport(time.value)
    }
}

private fun reportTimestamp(onReport: (Long) -> Unit) {
    // Reports epoch milliseconds with no positivity check, unlike the helpers above.
    onReport(System.currentTimeMillis())
}

// Two private composables: a small clickable star button whose border and star outline pulse in
// brightness, and a dialog that places sound settings on a parchment panel. Both only report taps
// and toggles through callbacks and keep no state of their own.
@Composable
private fun RatingRune(onClick: () -> Unit) {
    val transition = rememberInfiniteTransition(label = "rating rune")
    // The glow value moves from 0.62 to 1 over 1200 ms and then back, repeating forever, and
    // drives both gold alphas below.
    val glow by transition.animateFloat(
        initialValue = 0.62f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "rating rune glow"
    )
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(seaGlass.copy(alpha = 0.78f))
            .border(1.dp, gold.copy(alpha = 0.45f + glow * 0.45f), RoundedCornerShape(3.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(23.dp)) {
            // Five-pointed star outline: alternating outer and inner vertices
            val path = Path()
            val cx = size.width / 2f
            val cy = size.height / 2f
            // An outer radius of 0.48 of the width keeps the star's points just inside the 23 dp
            // canvas.
            val outer = size.width * 0.48f
            val inner = outer * 0.44f
            // Ten vertices 36° apart, starting at −90° so that the first point sits straight up.
            // Even indices take the outer radius and odd indices the inner one, giving five
            // points.
            repeat(10) { index ->
                val angle = Math.toRadians((index * 36 - 90).toDouble()).toFloat()
                val radius = if (index % 2 == 0) outer else inner
                val x = cx + kotlin.math.cos(angle.toDouble()).toFloat() * radius
                val y = cy + kotlin.math.sin(angle.toDouble()).toFloat() * radius
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // Closing the path joins the last inner vertex back to the top point.
            path.close()
            drawPath(
                path = path,
                color = gold.copy(alpha = 0.72f + glow * 0.28f),
                style = Stroke(width = 1.8f)
            )
        }
    }
}

@Composable
private fun SoundSettingsDialog(
    enabled: Boolean,
    hitSoundsEnabled: Boolean,
    onChange: (Boolean) -> Unit,
    onHitSoundsChange: (Boolean) -> Unit,
    onClose: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls onClose, the same callback the panel
    // content receives.
    Dialog(onDismissRequest = onClose) {
        ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
            SoundSettingsContent(enabled, onChange, hitSoundsEnabled, onHitSoundsChange, onClose)
        }
    }
}

// Renders the sound settings panel as a stateless column: the caller owns both flags and receives
// every toggle and the close tap through callbacks, so nothing here changes until the caller
// recomposes it with new values. The sound flag also gates whether the voice switch can be used.
// Body of the sound settings dialog: the sound and voice toggles with their captions,
// and the close action.
@Composable private fun SoundSettingsContent(
    soundEnabled: Boolean,
    onSoundChange: (Boolean) -> Unit,
    voiceEnabled: Boolean,
    onVoiceChange: (Boolean) -> Unit,
    onClose: () -> Unit
) = Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top) {
    Text("ЗВУК", color = gold, style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the caption column all the width left after the switch, so long
        // captions wrap instead of pushing the switch out of the row.
        Column(Modifier.weight(1f)) {
            Text("Звуки озвучки", color = parchment, style = MaterialTheme.typography.titleMedium)
            Text("Выстрелы, попадания, способности и музыка боя.", color = foam.copy(alpha = .6f), style = MaterialTheme.typography.bodyMedium)
        }
        // The switch is controlled: a tap only calls onSoundChange with the requested value, and
        // the thumb moves once the caller passes the new soundEnabled back. The voice switch
        // repeats this colour set so the two look alike.
        Switch(
            checked = soundEnabled,
            onCheckedChange = onSoundChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = gold,
                checkedTrackColor = gold.copy(alpha = .42f),
                uncheckedThumbColor = foam.copy(alpha = .7f),
                uncheckedTrackColor = abyss
            )
        )
    }
    Spacer(Modifier.height(14.dp))
    // Same layout as the sound row above. When soundEnabled is false, the voice switch still shows
    // the stored voiceEnabled value but is drawn disabled.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Голоса немытых и не бритых", color = parchment, style = MaterialTheme.typography.titleMedium)
            Text("Попадание в секцию и уничтожение корабля.", color = foam.copy(alpha = .6f), style = MaterialTheme.typography.bodyMedium)
        }
        // Voices can only be toggled while sound is on.
        Switch(
            checked = voiceEnabled,
            onCheckedChange = onVoiceChange,
            enabled = soundEnabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = gold,
                checkedTrackColor = gold.copy(alpha = .42f),
                uncheckedThumbColor = foam.copy(alpha = .7f),
                uncheckedTrackColor = abyss
            )
        )
    }
    Spacer(Modifier.height(18.dp))
    // The close button spans the full width, and what closing does is left entirely to onClose.
    PrimaryAction("ЗАКРЫТЬ", Modifier.fillMaxWidth(), onClick = onClose)
}

// Two stateless dialogs for debug settings: one collects a password and the other shows four debug
// flags with their change callbacks. Neither dialog holds state of its own. The caller owns the
// typed text, the error flag and every flag value, and it gets each change through a callback. The
// caller must pass the new values back in before the UI shows them.
/**
 * This dialog does not check the password itself. The caller decides validity and passes it in as
 * hasError, which turns the field red and shows the message. onSubmit takes no argument, so the
 * caller must check its own copy of the text.
 */
@Composable
private fun DebugPasswordDialog(
    password: String,
    hasError: Boolean,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside the dialog or the back gesture calls onDismiss, the same callback the cancel
    // button uses.
    Dialog(onDismissRequest = onDismiss) {
        ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("НАСТРОЙКИ", color = gold, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                Text("Введите пароль для доступа.", color = foam.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                // PasswordVisualTransformation masks the characters only on screen, and
                // onPasswordChange still gets the plain text. The error message under the field
                // stays visible while hasError is true, so the caller has to reset the flag.
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Пароль") },
                    singleLine = true,
                    isError = hasError,
                    supportingText = { if (hasError) Text("Неверный пароль", color = blood) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                Spacer(Modifier.height(14.dp))
                // Submit is enabled only while the text is non-empty. For example, "" disables the
                // button and "a" enables it, so onSubmit never fires for an empty entry.
                PrimaryAction(
                    modifier = Modifier.fillMaxWidth(),
                    text = "ОТКРЫТЬ",
                    enabled = password.isNotEmpty(),
                    onClick = onSubmit,
                )
                Spacer(Modifier.height(8.dp))
                SecondaryAction(
                    modifier = Modifier.fillMaxWidth(),
                    text = "ОТМЕНА",
                    onClick = onDismiss,
                )
            }
        }
    }
}

/**
 * This is a pure pass-through that wraps the flag panel in a dismissible dialog without reading or
 * changing any value.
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
    onClose: () -> Unit,
) {
    Dialog(onDismissRequest = onClose) {
        ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
            // The arguments are positional: onClose comes first, then each flag followed by its
            // own callback. They must match the callee's parameter order, because swapping two
            // Booleans or two callbacks of the same type would still compile.
            DebugFlagsDialogContent(
                onClose,
                revealEnemyShips,
                onRevealEnemyShipsChange,
                unlockCampaigns,
                onUnlockCampaignsChange,
                unlockArsenal,
                onUnlockArsenalChange,
                unlockAdditionalWeapons,
                onUnlockAdditionalWeaponsChange,
            )
        }
    }
}

// A settings panel of debug toggles that holds no state of its own. Each of the four flags comes
// in as a Boolean with a matching callback. The switch shows the value it is given and only
// reports a toggle back, so the caller must store the new value and recompose for the switch to
// move. Closing is also left to the caller through onClose. The panel's title and labels are in
// Russian: the title reads "SETTINGS".
// Content of the debug flags dialog: a title, four labelled switches with short
// descriptions, and a closing action button.
@Composable
private fun DebugFlagsDialogContent(
    onClose: () -> Unit,
    flag1: Boolean,
    onFlag1Change: (Boolean) -> Unit,
    flag2: Boolean,
    onFlag2Change: (Boolean) -> Unit,
    flag3: Boolean,
    onFlag3Change: (Boolean) -> Unit,
    flag4: Boolean,
    onFlag4Change: (Boolean) -> Unit,
) {
    // The 20dp padding surrounds the whole panel. The gold title sets it apart from the
    // parchment-coloured option labels below it.
    Column(Modifier.padding(20.dp)) {
        Text("НАСТРОЙКИ", style = MaterialTheme.typography.labelLarge, color = gold)
        Spacer(Modifier.height(14.dp))

        // Each option row follows one pattern. The text column takes weight 1f, so the switch
        // keeps its natural width at the right edge, and long labels wrap instead of pushing the
        // switch out of the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Reads "Show enemy fleet". Its description says the change applies to the next
                // battle, so the toggle is not meant to alter a battle already in progress.
                Text("Показывать флот противника", style = MaterialTheme.typography.titleMedium, color = parchment)
                Text(
                    "Применяется к следующему бою.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = foam.copy(alpha = 0.6f),
                )
            }
            // checkedTrackColor reuses gold at 42% alpha, so the thumb stays visible against its
            // own track. When unchecked, the dimmed foam thumb sits on the abyss track. All four
            // switches share this exact colour set.
            Switch(
                checked = flag1,
                onCheckedChange = onFlag1Change,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = gold,
                    checkedTrackColor = gold.copy(alpha = 0.42f),
                    uncheckedThumbColor = foam.copy(alpha = 0.7f),
                    uncheckedTrackColor = abyss,
                ),
            )
        }
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Reads "Unlock campaigns", described as test access to all stories.
                Text("Разблокировать кампании", style = MaterialTheme.typography.titleMedium, color = parchment)
                Text(
                    "Тестовый доступ ко всем историям.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = foam.copy(alpha = 0.6f),
                )
            }
            Switch(
                checked = flag2,
                onCheckedChange = onFlag2Change,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = gold,
                    checkedTrackColor = gold.copy(alpha = 0.42f),
                    uncheckedThumbColor = foam.copy(alpha = 0.7f),
                    uncheckedTrackColor = abyss,
                ),
            )
        }
        // Spacing between rows grows from 14dp to 18dp from this point on, so the gaps are not
        // uniform.
        Spacer(Modifier.height(18.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Reads "Unlock arsenal". The description promises all six weapons with 3 charges
                // each per battle.
                Text("Разблокировать арсенал", style = MaterialTheme.typography.titleMedium, color = parchment)
                Text(
                    "Все шесть оружий по 3 заряда на бой.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = foam.copy(alpha = 0.6f),
                )
            }
            Switch(
                checked = flag3,
                onCheckedChange = onFlag3Change,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = gold,
                    checkedTrackColor = gold.copy(alpha = 0.42f),
                    uncheckedThumbColor = foam.copy(alpha = 0.7f),
                    uncheckedTrackColor = abyss,
                ),
            )
        }
        Spacer(Modifier.height(18.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Reads "Unlock additional weapons", listing shield, trident and horn.
                Text("Разблокировать дополнительное оружие", style = MaterialTheme.typography.titleMedium, color = parchment)
                Text(
                    "Щит, трезубец и рог.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = foam.copy(alpha = 0.6f),
                )
            }
            Switch(
                checked = flag4,
                onCheckedChange = onFlag4Change,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = gold,
                    checkedTrackColor = gold.copy(alpha = 0.42f),
                    uncheckedThumbColor = foam.copy(alpha = 0.7f),
                    uncheckedTrackColor = abyss,
                ),
            )
        }

        Spacer(Modifier.height(18.dp))
        // The label reads "CLOSE". The trailing lambda handed to PrimaryAction only forwards to
        // onClose, and nothing here resets or saves the flags.
        PrimaryAction("ЗАКРЫТЬ", Modifier.fillMaxWidth()) { onClose() }
    }
}

// Draws a longship on a Compose Canvas that bobs up and down without end. An infinite transition
// moves the waterline each frame, and every shape is placed relative to the canvas center and that
// waterline, so the whole ship rises and sinks as one. Later draws paint over earlier ones, so
// call order sets the layering.
@Composable
private fun AnimatedLongship(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "longship")
    // The bob swings from -3 to 3 over 1700 ms and then reverses, so a full cycle takes 3400 ms;
    // it is in pixels and is not scaled.
    val bob by transition.animateFloat(
        initialValue = -3f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(1700), RepeatMode.Reverse),
        label = "bob",
    )

    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        val center = width / 2f
        // The waterline sits at 68% of the height plus the bob, so a height of 500 gives 340,
        // moving between 337 and 343.
        val water = height * 0.68f + bob
        // Ship is laid out for a 360-wide canvas and grows with the width, up to 1.3x
        val scale = (width / 360f).coerceAtMost(1.3f)

        // These map design offsets to pixels; at width 720 the scale is capped at 1.3, so x(100)
        // is 360 + 130 = 490.
        fun x(offset: Float): Float = center + offset * scale
        fun y(offset: Float): Float = water + offset * scale

        // Wave lines below the hull, narrowing as they go down
        repeat(5) { index ->
            val yy = y(27f + index * 5f)
            // The half-width shrinks from 130 to 98 design units over the five lines, which sit 27
            // to 47 units below the waterline.
            val half = (130f - index * 8f) * scale
            drawLine(tide.copy(alpha = 0.45f), Offset(center - half, yy), Offset(center + half, yy), strokeWidth = 2f)
        }

        val hull = Path().apply {
            moveTo(x(-112f), y(0f))
            lineTo(x(105f), y(0f))
            lineTo(x(82f), y(22f))
            lineTo(x(-86f), y(22f))
            close()
        }
        drawPath(hull, color = Color(0xFF5B321D))

        // Only the top-left corner goes through x and y; the width and height are just scaled, so
        // sizes never pick up the center or waterline shift.
        fun rect(color: Color, left: Float, top: Float, widthValue: Float, heightValue: Float) {
            drawRect(
                color = color,
                topLeft = Offset(x(left), y(top)),
                size = Size(widthValue * scale, heightValue * scale),
            )
        }

        rect(Color(0xFF8A5328), -100f, -10f, 200f, 12f)
        rect(gold.copy(alpha = 0.8f), -100f, -12f, 200f, 2f)
        rect(Color(0xFF6A3A20), 108f, -34f, 10f, 34f)
        rect(Color(0xFFE0C88B), 118f, -27f, 13f, 18f)
        rect(abyss, 121f, -24f, 3f, 3f)
        rect(Color(0xFFB74632), -10f, -72f, 5f, 62f)

        val sail = Path().apply {
            moveTo(x(-8f), y(-70f))
            lineTo(x(58f), y(-58f))
            lineTo(x(44f), y(-22f))
            lineTo(x(-8f), y(-26f))
            close()
        }
        drawPath(sail, color = Color(0xFFD8C28D))
        // The outline is drawn after the fill so it stays visible on top.
        drawPath(sail, color = Color(0xFF5F4930), style = Stroke(width = 2f))
        rect(blood, 24f, -58f, 14f, 14f)

        // Shields along the hull
        repeat(8) { index ->
            rect(Color(0xFFC49A4C), -88f + index * 23f, 2f, 15f, 15f)
            // Each inner square is inset by 2 on every side of its 15-unit outer square, and the
            // shields are 23 units apart.
            rect(Color(0xFF3C6670), -86f + index * 23f, 4f, 11f, 11f)
        }

        // Oars
        repeat(4) { index ->
            rect(Color(0xFFE3D4AB), -40f + index * 22f, -19f, 2f, 28f)
        }
    }
}
