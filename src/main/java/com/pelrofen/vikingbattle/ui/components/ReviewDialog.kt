/*
 * Shows a modal rating prompt with five tappable stars. Their state lives only inside the
 * composable, so it resets each time the dialog leaves composition. The chosen star count picks
 * the follow-up. A rating of 1 to 3 reveals a text field and a send button that passes the rating
 * and trimmed text to onRating. A rating of 4 or 5 passes the rating with empty text, calls
 * onStoreOpened and tries to open the store page. Every exit path, both secondary buttons
 * included, ends with onDismiss, so the caller decides whether the dialog stays shown.
 */
package com.pelrofen.vikingbattle.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment

/**
 * Used as the target of an ACTION_VIEW intent, and only from the 4-or-5-star button.
 */
const val STORE_URL = "https://www.rustore.ru/catalog/app/com.pelrofen.vikingbattle"

/**
 * onRating receives a star count from 1 to 5 and the feedback text. onStoreOpened defaults to a
 * no-op, so callers that don't track store visits can omit it.
 */
@Composable
fun ReviewDialog(
    onDismiss: () -> Unit,
    onNeverAsk: () -> Unit,
    onRating: (Int, String) -> Unit,
    onStoreOpened: () -> Unit = {},
) {
    // Captured during composition so that the store button's click lambda can start an activity
    // later.
    val context = LocalContext.current
    // Zero means no star has been chosen yet. In that state neither follow-up branch shows, only
    // the two secondary buttons.
    var rating by remember { mutableStateOf(0) }
    var reviewText by remember { mutableStateOf("") }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false),
    ) {
        ParchmentPanel(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("ᛟ", color = gold, style = MaterialTheme.typography.displayLarge)
                Text(
                    text = "КАК ВАМ ИГРА?",
                    color = gold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = "Ваша оценка поможет сделать «Морской Бой: Легенды Архипелага» лучше.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = parchment,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    modifier = Modifier.padding(vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Stars up to and including the current rating are filled; for example, rating
                    // 3 gives three filled and two hollow. Tapping a star sets the rating to that
                    // star, so picking a lower star lowers it and can switch between the two
                    // branches.
                    for (star in 1..5) {
                        Text(
                            text = if (star <= rating) "★" else "☆",
                            modifier = Modifier
                                .clickable { rating = star }
                                .padding(horizontal = 2.dp),
                            color = gold,
                            style = MaterialTheme.typography.headlineLarge,
                        )
                    }
                }
                // Low ratings collect written feedback; high ratings are sent to the store page.
                if (rating in 1..3) {
                    OutlinedTextField(
                        value = reviewText,
                        onValueChange = { reviewText = it.take(600) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Что можно улучшить?") },
                        singleLine = false,
                        maxLines = 4,
                        minLines = 2,
                    )
                    Spacer(Modifier.height(10.dp))
                    PrimaryAction(
                        text = "ОТПРАВИТЬ ОТЗЫВ",
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The trimmed text may be empty; the rating is still sent.
                        onRating(rating, reviewText.trim())
                        onDismiss()
                    }
                } else if (rating >= 4) {
                    Text(
                        text = "Спасибо! Поставьте оценку в RuStore — это очень помогает игре.",
                        color = parchment,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    PrimaryAction(
                        text = "ОЦЕНИТЬ В RUSTORE",
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Any text typed while a low rating was chosen stays in state but is not
                        // sent, since an empty string goes out here. The rating is reported before
                        // the launch attempt, and onDismiss runs after it whether or not it threw.
                        onRating(rating, "")
                        onStoreOpened()
                        // Opening the store may fail (e.g. no app to handle the link); that is ignored.
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL))
                            )
                        }
                        onDismiss()
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Closes without reporting any rating, so the caller may show the prompt again
                // later.
                SecondaryAction(
                    text = "НЕ СЕЙЧАС",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onDismiss,
                )
                Spacer(Modifier.height(4.dp))
                // onNeverAsk runs before onDismiss, so the caller can record the opt-out before
                // reacting to the dismissal.
                SecondaryAction(
                    text = "БОЛЬШЕ НЕ СПРАШИВАТЬ",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        onNeverAsk()
                        onDismiss()
                    },
                )
            }
        }
    }
}
