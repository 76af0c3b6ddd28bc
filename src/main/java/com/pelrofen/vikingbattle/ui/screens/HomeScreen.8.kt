/*
 * A settings panel of debug toggles that holds no state of its own. Each of the four flags comes
 * in as a Boolean with a matching callback. The switch shows the value it is given and only
 * reports a toggle back, so the caller must store the new value and recompose for the switch to
 * move. Closing is also left to the caller through onClose. The panel's title and labels are in
 * Russian: the title reads "SETTINGS".
 */
package com.pelrofen.vikingbattle.ui.screens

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
