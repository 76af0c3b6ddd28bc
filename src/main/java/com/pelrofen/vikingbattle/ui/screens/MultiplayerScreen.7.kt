package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.theme.ember
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment

@Composable
private fun ConnectingContent(status: String, onBack: () -> Unit, onCancel: () -> Unit) {
    // Insets come first, so the 18dp gap sits inside the system bars and cutouts rather than under
    // them.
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
                // No progress value is passed, so the spinner is indeterminate; the status text is
                // the only sign of how far the connection has got.
                CircularProgressIndicator(color = gold)
                Text(
                    status,
                    color = parchment,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Cancel has its own callback, separate from the header's back action.
                SecondaryAction("ОТМЕНИТЬ", Modifier.fillMaxWidth(), onClick = onCancel)
            }
        }
    }
}

/**
 * onRetry is wired to the settings button, while the header back arrow and the menu button both
 * call onBack.
 */
@Composable
private fun PvpErrorContent(message: String, onRetry: () -> Unit, onBack: () -> Unit) {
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
                // The message is shown as given, with no fallback when it is empty.
                Text(message, color = ember, style = MaterialTheme.typography.bodyLarge)
                SecondaryAction("В НАСТРОЙКИ", Modifier.fillMaxWidth(), onClick = onRetry)
                PrimaryAction("В МЕНЮ", Modifier.fillMaxWidth(), onClick = onBack)
            }
        }
    }
}
