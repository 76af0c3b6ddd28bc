/*
 * Lists the story campaigns with overall progress, starts a campaign when campaigns are unlocked,
 * and otherwise sells a one-time unlock through a Robokassa payment screen. Tapping a locked card
 * sets selectedCampaign, which opens the purchase dialog. Paying validates the email, saves a
 * pending payment through the caller, then launches the payment activity. The pending record is
 * confirmed in one of two ways: by the activity result, or by CampaignPayment.isPaid, which runs
 * from a button or automatically on the first resume after the app was stopped. Both success paths
 * clear the pending record, unlock campaigns through the callbacks and show a success dialog.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrofen.vikingbattle.audio.LocalGameSounds
import com.pelrofen.vikingbattle.data.PendingCampaignPayment
import com.pelrofen.vikingbattle.data.PurchaseProduct
import com.pelrofen.vikingbattle.domain.model.Campaign
import com.pelrofen.vikingbattle.domain.model.Campaigns
import com.pelrofen.vikingbattle.domain.model.GameDebugFlags
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.payments.CampaignPayment
import com.pelrofen.vikingbattle.payments.RobokassaPaymentContract
import com.pelrofen.vikingbattle.payments.RobokassaPaymentRequest
import com.pelrofen.vikingbattle.payments.RobokassaPaymentResult
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.RuneBadge
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.seaGlass
import com.pelrofen.vikingbattle.ui.theme.tide
import kotlinx.coroutines.launch

@Composable
fun CampaignsScreen(
    progress: PlayerProgress,
    pendingPayment: PendingCampaignPayment?,
    onSavePendingPayment: (invoiceId: Int, email: String) -> Unit,
    onClearPendingPayment: () -> Unit,
    onBack: () -> Unit,
    onStart: (Campaign) -> Unit,
    onUnlockCampaigns: () -> Unit
) {
    // Only a pending payment for the campaigns product counts here. A pending payment for any
    // other product is treated as absent, so it enables neither the status check button nor the
    // resume check.
    val activePayment = pendingPayment?.takeIf { it.product == PurchaseProduct.CAMPAIGNS }
    // Non-null while the purchase dialog is open. It holds the locked campaign that was tapped,
    // and the dialog uses only its title.
    var selectedCampaign by remember { mutableStateOf<Campaign?>(null) }
    var paymentMessage by remember { mutableStateOf<String?>(null) }
    // Lets the cards show as open right after a confirmed payment, before the progress passed in
    // by the caller reflects the unlock.
    var paymentCompleted by remember { mutableStateOf(false) }
    var paymentEmail by remember { mutableStateOf("") }
    var paymentEmailError by remember { mutableStateOf(false) }
    // Limits the automatic status check to at most one run. Nothing in this screen sets it back to
    // false.
    var handledPaymentResume by remember { mutableStateOf(false) }
    // Set on ON_STOP, so a resume triggers a check only after the app really went to the
    // background, for example into the payment screen. The first resume after composition does not
    // trigger it.
    var paymentMayContinue by remember { mutableStateOf(false) }
    var showPaymentConfirmation by remember { mutableStateOf(false) }
    var confirmedPaymentEmail by remember { mutableStateOf("") }
    // Coroutines from this scope are cancelled when the screen leaves composition, so a status
    // check still running does not outlive the screen.
    val paymentScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Handles the result returned by the payment activity. On success it keeps the trimmed typed
    // email for the receipt line and closes the purchase dialog. It also clears the pending record
    // before the unlock callback runs.
    val paymentLauncher = rememberLauncherForActivityResult(RobokassaPaymentContract) { result ->
        when (result) {
            is RobokassaPaymentResult.Success -> {
                paymentCompleted = true
                selectedCampaign = null
                paymentMessage = null
                confirmedPaymentEmail = paymentEmail.trim()
                showPaymentConfirmation = true
                onClearPendingPayment()
                onUnlockCampaigns()
            }
            is RobokassaPaymentResult.Canceled -> {
                paymentMessage = "Оплата отменена."
            }
            is RobokassaPaymentResult.Error -> {
                // When a campaigns payment is still saved, an error is reported as not yet
                // confirmed rather than failed, pointing the user to a later status check. Without
                // a saved payment, the activity's own message is shown if it is not blank;
                // otherwise a generic retry text is shown.
                paymentMessage = if (activePayment != null) {
                    "Оплата пока не подтверждена. Попробуйте проверить статус позже."
                } else {
                    result.message?.takeIf { it.isNotBlank() } ?: "Оплата не завершена. Попробуйте снова."
                }
            }
        }
    }

    // Queries the status of the saved campaigns payment. The "checking" message appears at once
    // and is replaced when the query returns. On success it runs the same unlock steps as the
    // activity result, but takes the receipt email from the saved record instead of the text
    // field.
    val checkPayment: () -> Unit = {
        if (activePayment == null) {
            paymentMessage = "Нет сохранённого платежа для проверки."
        } else {
            paymentMessage = "Проверяем статус оплаты..."
            paymentScope.launch {
                if (CampaignPayment.isPaid(activePayment)) {
                    paymentCompleted = true
                    selectedCampaign = null
                    paymentMessage = null
                    confirmedPaymentEmail = activePayment.email
                    showPaymentConfirmation = true
                    onClearPendingPayment()
                    onUnlockCampaigns()
                } else {
                    paymentMessage = "Оплата пока не подтверждена. Попробуйте проверить статус позже."
                }
            }
        }
    }

    // Shown separately from selectedCampaign. Both success paths set selectedCampaign to null, so
    // the purchase dialog closes as this one opens.
    if (showPaymentConfirmation) {
        PaymentSuccessDialog(
            email = confirmedPaymentEmail,
            onClose = { showPaymentConfirmation = false }
        )
    }

    // Checks the pending payment once when the user comes back after leaving the app.
    DisposableEffect(lifecycleOwner, activePayment) {
        // The observer captures activePayment from this run of the effect. Because activePayment
        // is an effect key, a new observer with the current record replaces the old one whenever
        // the pending payment appears, changes or is cleared.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                paymentMayContinue = true
            } else if (
                event == Lifecycle.Event.ON_RESUME &&
                paymentMayContinue &&
                activePayment != null &&
                !handledPaymentResume
            ) {
                handledPaymentResume = true
                checkPayment()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The value built here is the effect's disposal result. It runs when a key changes or when
        // the screen leaves composition.
        CampaignLockDisposable(lifecycleOwner, observer)
    }

    // Campaigns count as open if any of three holds: saved progress says so, a payment was
    // confirmed during this composition, or the debug flag forces it.
    val unlocked = progress.campaignsUnlocked || paymentCompleted || GameDebugFlags.unlockCampaigns

    OceanBackdrop(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            item {
                ScreenHeader(
                    title = "Сюжетные кампании",
                    subtitle = "Десять легенд. Один трон Архипелага.",
                    onBack = onBack
                )
            }
            item {
                Column(Modifier.padding(vertical = 5.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            "ПРОГРЕСС ПОХОДА",
                            color = gold,
                            style = MaterialTheme.typography.labelLarge
                        )
                        // The total of 10 is fixed text, matching the ten entries in
                        // campaignRunes. It is not read from Campaigns.all.
                        Text(
                            "${progress.completedCampaigns.size}/10",
                            color = parchment,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                    // Passing progress as a lambda lets the indicator read campaignsProgress when
                    // it draws, rather than when this item composes.
                    LinearProgressIndicator(
                        progress = { progress.campaignsProgress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 7.dp),
                        color = gold,
                        trackColor = tide.copy(alpha = 0.2f)
                    )
                }
            }
            // Every campaign gets a card, and they all share the same unlocked value, so the
            // unlock is all or nothing. Campaign ids are treated as 1-based: id 1 takes the first
            // rune and id 10 the last. An id outside 1..10 falls back to "ᛟ".
            items(Campaigns.all) { campaign ->
                CampaignCard(
                    campaign = campaign,
                    rune = campaignRunes.getOrElse(campaign.id - 1) { "ᛟ" },
                    completed = campaign.id in progress.completedCampaigns,
                    unlocked = unlocked,
                    onClick = {
                        if (unlocked) onStart(campaign)
                        else {
                            // Clears the old message so an earlier attempt's error or cancel text
                            // does not appear in the newly opened dialog.
                            paymentMessage = null
                            selectedCampaign = campaign
                        }
                    }
                )
            }
            item {
                Spacer(Modifier.height(12.dp))
            }
        }
    }
    // The purchase dialog. Back press dismisses it through onDismissRequest, but a tap outside is
    // ignored. Dismissing this way keeps the pending record, unlike the refuse button below.
    selectedCampaign?.let { campaign ->
        Dialog(
            onDismissRequest = { selectedCampaign = null },
            properties = DialogProperties(
                dismissOnClickOutside = false
            )
        ) {
            ParchmentPanel(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "ЗАКРЫТАЯ КАМПАНИЯ",
                        color = gold,
                        style = MaterialTheme.typography.labelLarge
                    )
                    // Only the tapped campaign's title is shown here. The price and the purchase
                    // cover all campaigns.
                    Text(
                        campaign.title,
                        Modifier.padding(top = 7.dp),
                        color = parchment,
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        "Стоимость разблокировки всех кампаний - 100 рублей",
                        Modifier.padding(top = 14.dp),
                        color = parchment,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        if (CampaignPayment.TEST_MODE) "Тестовый режим Robokassa" else "Оплата через Robokassa",
                        Modifier.padding(top = 4.dp, bottom = 16.dp),
                        color = foam.copy(alpha = 0.55f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Editing the email clears the error flag, so the error hint gives way to the
                    // receipt hint as soon as the user types.
                    OutlinedTextField(
                        value = paymentEmail,
                        onValueChange = {
                            paymentEmail = it
                            paymentEmailError = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email") },
                        supportingText = {
                            if (paymentEmailError) {
                                Text("Укажите корректный email", color = tide)
                            } else {
                                Text("На этот адрес Robokassa отправит чек", color = foam.copy(alpha = 0.5f))
                            }
                        },
                        isError = paymentEmailError,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true
                    )
                    Spacer(Modifier.height(12.dp))
                    // Shows cancel, error and status-check texts. They are drawn only inside this
                    // dialog, so a status check that finishes while the dialog is closed leaves
                    // its message unseen until the dialog reopens.
                    paymentMessage?.let { message ->
                        Text(
                            message,
                            Modifier.padding(top = 0.dp, bottom = 12.dp),
                            color = tide,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center
                        )
                    }
                    // The status check button appears only while a campaigns payment is saved, for
                    // example when the payment screen was left without a success result.
                    if (activePayment != null) {
                        Text(
                            "Есть незавершённый платёж. Если оплата прошла, но кампании не открылись — проверьте статус.",
                            Modifier.padding(bottom = 10.dp),
                            color = foam.copy(alpha = 0.62f),
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center
                        )
                        SecondaryAction(
                            "ПРОВЕРИТЬ ОПЛАТУ",
                            Modifier.fillMaxWidth(),
                            onClick = checkPayment
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // When payment is not configured, the button is disabled and its label says
                    // so, and the hint below shows CampaignPayment.configHint.
                    PrimaryAction(
                        if (CampaignPayment.isConfigured) "ОПЛАТИТЬ" else "ОПЛАТА НЕ НАСТРОЕНА",
                        Modifier.fillMaxWidth(),
                        enabled = CampaignPayment.isConfigured,
                        onClick = {
                            paymentMessage = null
                            if (!CampaignPayment.isConfigured) {
                                paymentMessage = "Не заполнены реквизиты Robokassa для текущего режима."
                            } else {
                                val email = paymentEmail.trim()
                                if (!isValidEmail(email)) {
                                    paymentEmailError = true
                                } else {
                                    // The invoice id is taken and the pending record saved before
                                    // the activity is launched, so a record exists even if no
                                    // result ever arrives. An exception from any of these three
                                    // steps becomes a message. If only the launch fails, the
                                    // record saved just before it stays in place.
                                    runCatching {
                                        val invoiceId = CampaignPayment.nextInvoiceId()
                                        onSavePendingPayment(invoiceId, email)
                                        paymentLauncher.launch(
                                            RobokassaPaymentRequest(invoiceId, email, CampaignPayment.TEST_MODE)
                                        )
                                    }.onFailure {
                                        paymentMessage = "Не удалось открыть платёжный экран Robokassa."
                                    }
                                }
                            }
                        }
                    )
                    if (!CampaignPayment.isConfigured) {
                        Text(
                            CampaignPayment.configHint,
                            Modifier.padding(top = 8.dp),
                            color = tide,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // Refusing closes the dialog and also drops the pending record. After that,
                    // neither the button nor the resume observer can check that payment.
                    SecondaryAction(
                        "ОТКАЗАТЬСЯ",
                        Modifier.fillMaxWidth(),
                        onClick = {
                            selectedCampaign = null
                            onClearPendingPayment()
                        }
                    )
                }
            }
        }
    }
}
/**
 * Indexed by campaign id minus one in the list above.
 */
private val campaignRunes = listOf("ᚠ", "ᚢ", "ᚦ", "ᚨ", "ᚱ", "ᚲ", "ᚷ", "ᚹ", "ᚺ", "ᛟ")

private fun isValidEmail(value: String): Boolean {
    return Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$").matches(value)
}

/**
 * Confirmation shown after either success path. Back press closes it, but a tap outside does not.
 * The amount line is fixed text and is not read from any payment data.
 */
@Composable
private fun PaymentSuccessDialog(email: String, onClose: () -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        ParchmentPanel(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "ᛟ",
                    color = gold,
                    style = MaterialTheme.typography.displayLarge
                )
                Text(
                    "ОПЛАТА ПРОШЛА",
                    color = gold,
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center
                )
                Text(
                    "Все сюжетные кампании разблокированы.",
                    Modifier.padding(top = 10.dp),
                    color = parchment,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center
                )
                Text(
                    "Сумма: 100 рублей",
                    Modifier.padding(top = 6.dp),
                    color = foam.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The receipt line is skipped when the email is blank.
                if (email.isNotBlank()) {
                    Text("Чек отправлен на $email", Modifier.padding(top = 4.dp), color = foam.copy(alpha = 0.62f), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(18.dp))
                PrimaryAction(
                    "К КАМПАНИЯМ",
                    Modifier.fillMaxWidth(),
                    onClick = onClose
                )
            }
        }
    }
}

/**
 * One campaign row. For the border and status colour, completed takes precedence over unlocked, so
 * a finished campaign keeps its marked look even while campaigns are locked. Locked cards are
 * dimmed throughout by lower alpha values on the surface, texts and border.
 */
@Composable
private fun CampaignCard(
    campaign: Campaign,
    rune: String,
    completed: Boolean,
    unlocked: Boolean,
    onClick: () -> Unit
) {
    // May be null. In that case a tap plays no sound but still runs onClick.
    val sounds = LocalGameSounds.current
    // clip comes before clickable, so the touch ripple is cut to the same rounded corners as the
    // surface shape.
    Surface(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .clickable {
                sounds?.playMenuClick()
                onClick()
            },
        shape = RoundedCornerShape(5.dp),
        color = seaGlass.copy(alpha = if (unlocked) 0.72f else 0.28f),
        border = BorderStroke(
            1.dp,
            when {
                completed -> tide
                unlocked -> gold.copy(alpha = 0.6f)
                else -> gold.copy(alpha = 0.12f)
            }
        )
    ) {
        Row(Modifier.padding(13.dp), verticalAlignment = Alignment.Top) {
            RuneBadge(rune)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // padStart gives two digits: id 3 shows as "03", while id 12 stays "12".
                    Text(
                        "ИСТОРИЯ ${campaign.id.toString().padStart(2, '0')}",
                        color = if (unlocked) gold else foam.copy(alpha = 0.35f),
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text(
                        when {
                            completed -> "ПРОЙДЕНО ✓"
                            unlocked -> "ОТКРЫТО"
                            else -> "ЗАКРЫТО ᛟ"
                        },
                        color = when {
                            completed -> tide
                            unlocked -> gold
                            else -> foam.copy(alpha = 0.30f)
                        },
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    campaign.title,
                    color = if (unlocked) parchment else parchment.copy(alpha = 0.40f),
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    campaign.description,
                    Modifier.padding(top = 4.dp),
                    color = foam.copy(alpha = if (unlocked) 0.70f else 0.30f),
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "МЕХАНИКА: ${campaign.mechanic.title}",
                    Modifier.padding(top = 7.dp),
                    color = if (unlocked) gold.copy(alpha = 0.92f) else foam.copy(alpha = 0.3f),
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    campaign.mechanic.description,
                    Modifier.padding(top = 2.dp),
                    color = foam.copy(alpha = if (unlocked) 0.62f else 0.24f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The board is square, with boardSize used for both sides. The opponent count is
                // printed as is.
                Text(
                    "${campaign.boardSize}×${campaign.boardSize} • ${campaign.opponents} противник(а) • ${campaign.difficulty.title}",
                    Modifier.padding(top = 6.dp),
                    color = foam.copy(alpha = if (unlocked) 0.55f else 0.25f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
