/*
 * Renders the sound settings panel as a stateless column: the caller owns both flags and receives
 * every toggle and the close tap through callbacks, so nothing here changes until the caller
 * recomposes it with new values. The sound flag also gates whether the voice switch can be used.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.theme.abyss
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment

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
