/*
 * Renders a progress card: a title, a count of completed campaigns out of all campaigns, a
 * progress bar and three stat pills. The private handlers below change caller-owned MutableState
 * holders and the global GameDebugFlags for a dialog, a loading state, a code-entry sheet and a
 * debug menu. A correct code in the sheet fills the debug menu's switch states from
 * GameDebugFlags, then shows the menu. From then on, each switch handler writes both its local
 * state and the matching flag, so the two stay equal.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.model.Campaigns
import com.pelrofen.vikingbattle.domain.model.GameDebugFlags
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.ui.components.StatPill
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.tide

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
    setDialogVisible(dialogVisible, true)
}

private fun startLoading(startTime: MutableState<Long>, isLoading: MutableState<Boolean>) {
    // The start time is recorded before the loading flag is set.
    setStartTime(startTime, System.currentTimeMillis())
    setLoading(isLoading, true)
}

private fun onCategoryChanged(categoryCode: MutableState<String>, codeErrorShown: MutableState<Boolean>, it: String) {
    // Any edit clears an earlier error, so the error never stays shown while the user types a new
    // code.
    setCategoryCode(categoryCode, it)
    setCodeErrorShown(codeErrorShown, false)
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
    if (categoryCodeOf(categoryCode) == "demo_cat") {
        // Clears the sheet and input, then copies the four flags into their switch states before
        // showing the menu. The switches then open at the current global values.
        setSheetVisible(showCodeSheet, false)
        setCategoryCode(categoryCode, "")
        setCodeErrorShown(codeErrorShown, false)
        setRevealEnemyShipsState(revealEnemyShips, GameDebugFlags.revealEnemyShips)
        setUnlockCampaignsState(unlockCampaigns, GameDebugFlags.unlockCampaigns)
        setUnlockArsenalState(unlockArsenal, GameDebugFlags.unlockArsenal)
        setUnlockWeaponsState(unlockWeapons, GameDebugFlags.unlockAdditionalWeapons)
        setDebugMenuVisible(showDebugMenu, true)
    } else {
        // On a wrong code, the input is cleared and the error is shown, but the sheet stays open
        // for another try.
        setCategoryCode(categoryCode, "")
        setCodeErrorShown(codeErrorShown, true)
    }
}

private fun dismissCodeSheet(
    showCodeSheet: MutableState<Boolean>,
    categoryCode: MutableState<String>,
    codeErrorShown: MutableState<Boolean>,
) {
    // Resets all three values, so the sheet opens empty and without an error next time.
    setSheetVisible(showCodeSheet, false)
    setCategoryCode(categoryCode, "")
    setCodeErrorShown(codeErrorShown, false)
}

private fun onRevealEnemyShipsChanged(revealEnemyShips: MutableState<Boolean>, enabled: Boolean) {
    // The switch state and the global flag are set together, which keeps them equal for the next
    // time the menu is seeded.
    setRevealEnemyShipsState(revealEnemyShips, enabled)
    GameDebugFlags.revealEnemyShips = enabled
}

private fun onUnlockCampaignsChanged(unlockCampaigns: MutableState<Boolean>, enabled: Boolean) {
    setUnlockCampaignsState(unlockCampaigns, enabled)
    GameDebugFlags.unlockCampaigns = enabled
}

private fun onUnlockArsenalChanged(unlockArsenal: MutableState<Boolean>, enabled: Boolean, onDebugUnlocked: () -> Unit) {
    setUnlockArsenalState(unlockArsenal, enabled)
    GameDebugFlags.unlockArsenal = enabled
    // The callback runs only when the switch is turned on; turning it off changes only the state
    // and the flag.
    if (enabled) onDebugUnlocked()
}

private fun onUnlockWeaponsChanged(unlockWeapons: MutableState<Boolean>, enabled: Boolean, onDebugUnlocked: () -> Unit) {
    setUnlockWeaponsState(unlockWeapons, enabled)
    GameDebugFlags.unlockAdditionalWeapons = enabled
    // Same pattern as the arsenal handler: the callback fires only on enable.
    if (enabled) onDebugUnlocked()
}

private fun hideDebugMenu(showDebugMenu: MutableState<Boolean>) {
    setDebugMenuVisible(showDebugMenu, false)
}

private fun hideDialog(showDialog: MutableState<Boolean>) {
    // Does the reverse of openDialog and passes false through the same setter.
    setDialogVisible(showDialog, false)
}
