/*
 * Two stateless dialogs for debug settings: one collects a password and the other shows four debug
 * flags with their change callbacks. Neither dialog holds state of its own. The caller owns the
 * typed text, the error flag and every flag value, and it gets each change through a callback. The
 * caller must pass the new values back in before the UI shows them.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.theme.blood
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold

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
            DebugFlagsPanelContent(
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
