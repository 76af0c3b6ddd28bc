/*
 * Shows the weapons screen: a lazy list of the six weapon cards from arsenalItems, a purchase
 * offer, and dialogs for paying for the full arsenal through Robokassa and for confirming success.
 * In the purchase dialog the user enters an email; the screen creates an invoice id, saves a
 * pending ARSENAL payment through the caller, and launches RobokassaPaymentContract. When the user
 * comes back, either the activity result or a lifecycle resume calls checkPendingArsenalPayment.
 * That function asks RobokassaStatusChecker for the status and unlocks only on Paid. The unlocked
 * state combines saved progress, a local flag set after a confirmed payment, and debug flags, and
 * it decides which banners, buttons and card states are drawn.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrofen.vikingbattle.data.PendingCampaignPayment
import com.pelrofen.vikingbattle.data.PurchaseProduct
import com.pelrofen.vikingbattle.domain.model.ArsenalItem
import com.pelrofen.vikingbattle.domain.model.GameDebugFlags
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.payments.CampaignPayment
import com.pelrofen.vikingbattle.payments.RobokassaPaymentContract
import com.pelrofen.vikingbattle.payments.RobokassaPaymentRequest
import com.pelrofen.vikingbattle.payments.RobokassaPaymentResult
import com.pelrofen.vikingbattle.payments.RobokassaPaymentStatus
import com.pelrofen.vikingbattle.payments.RobokassaStatusChecker
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.PrimaryAction
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.components.SecondaryAction
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment
import com.pelrofen.vikingbattle.ui.theme.tide
import kotlinx.coroutines.launch

// Оружие арсенала: первые три базовые, последние три — дополнительные.
private val arsenalItems = listOf(
    ArsenalItem(
        "ᛟ",
        "Драконы",
        "Три удара по случайным клеткам",
        "Бомбардировка наносит урон по трём случайным клеткам выбранного противника."
    ),
    ArsenalItem(
        "ᛒ",
        "Летучие мыши",
        "Эхолокация на 3 секунды",
        "На короткое время раскрывает один живой корабль выбранного противника."
    ),
    ArsenalItem(
        "ᛏ",
        "Манёвр",
        "Перестановка своего корабля",
        "Перемещает ваш корабль на свободную необстрелянную позицию."
    ),
    ArsenalItem(
        "ᛉ",
        "Щит Валгаллы",
        "Поглощает следующее попадание",
        "Следующий удар противника по вашему флоту не уничтожает секцию, а расходует щит.",
        true
    ),
    ArsenalItem(
        "ᛁ",
        "Трезубец глубин",
        "Удар по линии из трёх клеток",
        "Выберите горизонтальную или вертикальную линию на поле противника и обстреляйте три клетки.",
        true
    ),
    ArsenalItem(
        "ᚨ",
        "Рог Одина",
        "Сохраняет ход после промаха",
        "Если следующий выстрел не попадёт, ход останется у вас; при попадании работает обычное правило.",
        true
    )
)

/**
 * The screen does not store anything itself. It saves, clears and unlocks through the callbacks
 * and reads the saved payment back only through the payment parameter, so the caller must pass the
 * saved payment back in before any status check can find it.
 */
@Composable
fun ArsenalScreen(
    progress: PlayerProgress,
    payment: PendingCampaignPayment?,
    onSavePendingPayment: (Int, String, PurchaseProduct) -> Unit,
    onClearPendingPayment: () -> Unit,
    onUnlockArsenal: () -> Unit,
    onBack: () -> Unit
) {
    // True while the purchase dialog is on screen; it is closed by cancel, by dismiss, or by a
    // Paid status.
    var purchaseDialog by remember { mutableStateOf(false) }      // флаг окна покупки арсенала
    var email by remember { mutableStateOf("") }                   // email покупателя для чека
    var emailError by remember { mutableStateOf(false) }           // подсветка неверного email
    var message by remember { mutableStateOf<String?>(null) }      // короткое сообщение о платеже
    // Covers the time before the caller's progress shows the result of onUnlockArsenal. Because it
    // lives in remember, it is lost when the screen leaves composition, and from then on only
    // progress.arsenalUnlocked keeps the screen unlocked.
    var localUnlocked by remember { mutableStateOf(false) }        // локальная разблокировка после оплаты
    var successDialog by remember { mutableStateOf(false) }        // окно после покупки
    // Set just before the automatic check on resume, so that branch starts at most one check while
    // it stays true. The manual check button does not look at it.
    var checkingPayment by remember { mutableStateOf(false) }      // флаг проверки текущего платежа
    // Set on any ON_STOP of the lifecycle owner, for example when the payment activity covers this
    // one or when the app goes to the background.
    var paymentStarted by remember { mutableStateOf(false) }       // помним, что пользователь ушел в оплату
    val scope = rememberCoroutineScope()                           // корутина для проверки платежа
    val lifecycleOwner = LocalLifecycleOwner.current               // слушаем возврат из оплаты

    // A local function that closes over this composition's state and its payment parameter. It is
    // shared by the launcher result, the resume observer and the check button.
    fun checkPendingArsenalPayment() {                             // функция подтверждения покупки арсенала
        // A pending payment for any other product counts as absent here, so the user gets the
        // missing-payment message.
        val pending = payment?.takeIf { it.product == PurchaseProduct.ARSENAL } // проверяем что лежит именно арсенал
        if (pending == null) {                                    // при отсутствии платежа показываем причину
            message = "Нет сохранённого платежа арсенала."        // текст обратной связи
            return                                                // без pending платежа проверять нечего
        }
        message = "Проверяем оплату..."                           // пока ждем ответ
        // Runs in the scope from rememberCoroutineScope, which is cancelled when the screen leaves
        // composition. A status that arrives after that changes nothing.
        scope.launch {                                            // запускаем проверку
            // Exhaustive over the status types. Failed is matched with is because it is a class
            // that carries data, while the other three are matched as single values.
            when (RobokassaStatusChecker.check(pending.invoiceId)) { // спрашиваем статус платежа
                // The local flags are set first so the UI switches at once. Clearing the pending
                // payment also makes pendingArsenal false, which hides the check button.
                // onUnlockArsenal then saves the unlock through the caller.
                RobokassaPaymentStatus.Paid -> {                  // оплата подтверждена
                    localUnlocked = true                          // локально открываем арсенал
                    purchaseDialog = false                        // закрываем окно покупки
                    successDialog = true                          // показываем подтверждение
                    onClearPendingPayment()                       // очищаем сохранённый платеж
                    onUnlockArsenal()
                    message = "Оплата подтверждена."
                }
                RobokassaPaymentStatus.NotPaid -> {               // платеж есть, но еще не оплачен
                    message = "Оплата ещё не подтверждена."       // показываем текст для пользователя
                }
                RobokassaPaymentStatus.NotFound -> {
                    message = "Операция пока не найдена."         // показываем нейтральный текст
                }
                is RobokassaPaymentStatus.Failed -> {
                    message = "Не удалось проверить оплату."
                }
            }
        }
    }

    // The result callback runs after the Robokassa activity returns, with the outcome the contract
    // produced.
    val paymentLauncher = rememberLauncherForActivityResult(      // создаем лаунчер контракта Robokassa
        contract = RobokassaPaymentContract                       // используем наш контракт оплаты
    ) { result: RobokassaPaymentResult ->                         // получаем результат возврата
        when (result) {                                           // разбираем результат
            is RobokassaPaymentResult.Success -> {                // оплата завершена в окне Robokassa
                // Success from the payment window alone does not unlock anything; the arsenal
                // opens only after the status check returns Paid.
                checkPendingArsenalPayment()                      // открываем арсенал после подтверждения статуса
            }
            is RobokassaPaymentResult.Canceled -> {               // пользователь закрыл оплату
                message = "Оплата отменена."                      // показываем отмену
            }
            is RobokassaPaymentResult.Error -> {                  // оплата завершилась ошибкой
                // The error may carry no message, in which case a generic text is shown.
                message = result.message ?: "Оплата не завершена." // показываем причину
            }
        }
    }

    // Keyed on payment because the observer captures the payment value. After onSavePendingPayment
    // the caller recomposes with the new payment, and the effect re-registers an observer that
    // sees it; without the key, a resume would still see the old value.
    DisposableEffect(lifecycleOwner, payment) {                    // регистрируем слушатель возврата
        val observer = LifecycleEventObserver { _, event ->       // слушатель жизненного цикла
            when (event) {                                        // разбираем событие
                // Opening the payment window stops this activity, so this marks that the user may
                // have gone to pay.
                Lifecycle.Event.ON_STOP -> paymentStarted = true  // вышли в окно оплаты
                Lifecycle.Event.ON_RESUME -> {                    // вернулись назад
                    // All three conditions must hold. For example, the user returns from the
                    // payment page with an ARSENAL payment pending and no check started yet: the
                    // check runs. On a later resume checkingPayment is already true, so it is
                    // skipped.
                    if (paymentStarted && payment?.product == PurchaseProduct.ARSENAL && !checkingPayment) { // проверяем только арсенал
                        checkingPayment = true                    // блокируем повторную автоматическую проверку
                        checkPendingArsenalPayment()
                    }
                }
                else -> Unit                                      // другие события игнорируем
            }
        }
        // The observer is added to the owner taken from LocalLifecycleOwner, normally the hosting
        // activity or navigation entry.
        lifecycleOwner.lifecycle.addObserver(observer)            // подключаем слушатель
        // Removed on dispose so an old observer with a stale payment does not keep firing after
        // the key changes or the screen leaves.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) } // отключаем при уходе с экрана
    }

    // Only an ARSENAL payment counts here, the same filter checkPendingArsenalPayment uses.
    val pendingArsenal = payment?.product == PurchaseProduct.ARSENAL // есть ли сохранённый платеж арсенала
    // True if any source is true: saved progress, a payment confirmed during this composition, or
    // the debug flag.
    val unlocked = progress.arsenalUnlocked || localUnlocked || GameDebugFlags.unlockArsenal
    // Always true when unlocked is true. It can also be true on its own: with arsenalUnlocked
    // false and additionalWeaponsUnlocked true, unlocked is false and packUnlocked is true, so the
    // header shows the settings text and the additional cards are active.
    val packUnlocked = unlocked || progress.additionalWeaponsUnlocked || GameDebugFlags.unlockAdditionalWeapons

    OceanBackdrop(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                ScreenHeader(
                    "Оружие",
                    when {
                        // unlocked is tested before packUnlocked because packUnlocked is also true
                        // whenever unlocked is true; in the other order this branch could never be
                        // reached.
                        unlocked -> "Пак куплен: шесть инструментов по 3 заряда на бой."
                        packUnlocked -> "Дополнительное оружие открыто в настройках: Щит, Трезубец и Рог."
                        else -> "Шесть инструментов капитана. После покупки — по 3 заряда на бой."
                    },
                    onBack
                )
            }

            item {
                // Exactly one of the two banners is shown, chosen by the full purchase and not by
                // the settings unlock.
                if (unlocked) PackPurchasedBanner() else PackOfferBanner()
            }

            // Hidden once unlocked, even if a pending payment is still saved.
            if (!unlocked) {                                       // кнопку покупки показываем, пока арсенал не открыт
                item {
                    // CampaignPayment.isConfigured is passed as the third argument. When it is
                    // false, the configuration hint below is shown as well.
                    PrimaryAction(
                        "КУПИТЬ ПОЛНЫЙ АРСЕНАЛ • 100 рублей",
                        Modifier.fillMaxWidth(),
                        CampaignPayment.isConfigured
                    ) {
                        // The error and message are reset so each opening of the dialog starts
                        // clean; the email typed in an earlier attempt is kept.
                        emailError = false
                        message = null
                        purchaseDialog = true
                    }
                    if (!CampaignPayment.isConfigured) {
                        Text(
                            CampaignPayment.configHint,
                            color = tide,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                }
            }

            // Items are keyed by title, so titles must be unique because LazyColumn does not
            // accept duplicate keys. packUnlocked is passed as active and unlocked as
            // packPurchased.
            items(arsenalItems, key = { it.title }) { item ->
                ArsenalCard(item, packUnlocked, unlocked)
            }

            // This item is always added but draws nothing until the arsenal is unlocked.
            item {
                if (unlocked) {
                    Text(
                        "Покупка сохранена на устройстве и действует во всех новых боях.",
                        color = foam,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(8.dp)
                    )
                }
            }

            // The message row exists only while message is not null; every payment step overwrites
            // the same single message.
            message?.let {
                item {
                    Text(
                        it,
                        color = tide,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Manual fallback when the automatic check did not run or returned NotPaid or
            // NotFound. It is not limited by checkingPayment, so it can be pressed again and
            // again.
            if (pendingArsenal && !unlocked) {
                item {
                    SecondaryAction(
                        "ПРОВЕРИТЬ ОПЛАТУ",
                        Modifier.fillMaxWidth()
                    ) { checkPendingArsenalPayment() }
                }
            }
        }
    }

    if (purchaseDialog) {                                          // отдельное окно покупки полного арсенала
        // Dismissing by tapping outside or pressing back only closes the dialog; unlike the cancel
        // button, it leaves any pending payment saved.
        Dialog(onDismissRequest = { purchaseDialog = false }) {
            ParchmentPanel(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("ПОЛНЫЙ АРСЕНАЛ", color = gold, style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "После оплаты все шесть оружий будут давать по 3 заряда на бой. Запас не обновляется автоматически — только за рекламу.",
                        color = parchment,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        "Стоимость — 100 рублей",
                        color = gold,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                    // Each edit clears the error, so the red state lasts only until the user types
                    // again.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { value ->
                            email = value
                            emailError = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        supportingText = {
                            Text(
                                if (emailError) "Укажите корректный email"
                                else "Robokassa отправит на него чек",
                                color = if (emailError) tide else foam.copy(alpha = 0.50f)
                            )
                        },
                        isError = emailError
                    )
                    Spacer(Modifier.height(4.dp))
                    // The email is checked only when this button is tapped, not while typing.
                    PrimaryAction(
                        "ОПЛАТИТЬ ${"100 рублей".uppercase()}",
                        Modifier.fillMaxWidth(),
                        CampaignPayment.isConfigured
                    ) {
                        // Trimmed once and used for checking, saving and the request, so the
                        // stored email and the sent email are the same.
                        val cleanEmail = email.trim()           // чистим email от пробелов
                        // Invalid input sets the error and creates no invoice, so nothing is saved
                        // or launched.
                        if (isValidArsenalEmail(cleanEmail)) {  // проверяем email перед созданием Invoice ID
                            // A new id is made on every valid tap. A second tap replaces the saved
                            // pending payment with the new invoice, and only the latest one is
                            // checked here.
                            val invoiceId = CampaignPayment.nextInvoiceId() // создаем новый номер операции
                            // Saved before launching so the payment can be found on return,
                            // whether by the launcher result, by resume, or by the manual button.
                            onSavePendingPayment(invoiceId, cleanEmail, PurchaseProduct.ARSENAL) // сохраняем pending платеж арсенала
                            // The purchase dialog stays open during payment and is closed only by
                            // the Paid branch or by the user.
                            paymentLauncher.launch(         // открываем оплату Robokassa
                                RobokassaPaymentRequest(
                                    invoiceId = invoiceId,   // Invoice ID арсенала
                                    email = cleanEmail,      // email для чека
                                    testMode = CampaignPayment.TEST_MODE, // тестовый или боевой режим
                                    product = PurchaseProduct.ARSENAL   // явно передаем покупку арсенала
                                )
                            )
                        } else {
                            // Turns on isError and the error text in the field.
                            emailError = true               // подсвечиваем неверный email
                        }
                    }
                    Spacer(Modifier.height(3.dp))
                    SecondaryAction("ОТМЕНА", Modifier.fillMaxWidth()) {
                        // Closes the dialog and clears the pending payment through the caller.
                        // pendingArsenal then becomes false, so the check button disappears.
                        purchaseDialog = false              // закрываем окно
                        onClearPendingPayment()             // очищаем pending платеж
                    }
                }
            }
        }
    }

    if (successDialog) {                                           // подтверждение после покупки
        // This dialog only informs the user; the unlock has already been applied before it is
        // shown.
        Dialog(onDismissRequest = { successDialog = false }) {
            ParchmentPanel(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "ᛟ",
                        color = gold,
                        style = MaterialTheme.typography.displayLarge
                    )
                    Text(
                        "АРСЕНАЛ ОТКРЫТ",
                        color = gold,
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        "Все шесть оружий доступны. На бой даётся по 3 заряда; при нуле — восстановление за рекламу.",
                        color = parchment,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 10.dp)
                    )
                    Spacer(Modifier.height(6.dp))
                    // Closes the dialog only; the list is already showing the unlocked state.
                    PrimaryAction("К ОРУЖИЮ", Modifier.fillMaxWidth()) {
                        successDialog = false               // закрываем окно
                    }
                }
            }
        }
    }
}

/**
 * Shown while the full arsenal is not bought, in a faint gold frame.
 */
@Composable
private fun PackOfferBanner() {
    Surface(
        shape = RoundedCornerShape(5.dp),
        color = gold.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, gold.copy(alpha = 0.38f))
    ) {
        Text(
            "Разовая покупка открывает дополнительный арсенал. Первые три оружия доступны в любом старте боя; покупка сохраняется на этом устройстве.",
            modifier = Modifier.padding(11.dp),
            color = foam.copy(alpha = 0.78f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Shown once unlocked, in a tide-coloured frame to mark the bought state.
 */
@Composable
private fun PackPurchasedBanner() {
    Surface(
        shape = RoundedCornerShape(5.dp),
        color = tide.copy(alpha = 0.20f),
        border = BorderStroke(1.dp, tide.copy(alpha = 0.75f))
    ) {
        Text(
            "Каждое оружие даёт 3 заряда на бой. Запас восстанавливается только бесплатной рекламой.",
            modifier = Modifier.padding(11.dp),
            color = foam,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Draws one weapon card. active decides whether an additional weapon is locked and which colours
 * are used; packPurchased decides which footer label appears.
 */
@Composable
private fun ArsenalCard(
    item: ArsenalItem,
    active: Boolean,
    packPurchased: Boolean
) {
    // Base weapons, where additional is false, are never locked. Only additional weapons lock, and
    // only while active is false.
    val locked = item.additional && !active
    // Opacity comes from three cases: an additional item with active false gives 0.38, a base item
    // with active false gives 0.55, and any item with active true gives 1.
    ParchmentPanel(
        Modifier
            .fillMaxWidth()
            .alpha(if (locked) 0.38f else if (active) 1f else 0.55f)
    ) {
        Row(
            Modifier.padding(13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                item.rune,
                color = if (active) gold else foam.copy(alpha = 0.60f),
                style = MaterialTheme.typography.displayLarge
            )
            Column(Modifier.weight(1f)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        item.title,
                        color = if (active) parchment else foam.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The locked label sits at the right of the title row, through SpaceBetween.
                    if (locked) {
                        Text(
                            "ЗАБЛОКИРОВАНО",
                            color = gold.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
                Text(
                    item.subtitle,
                    color = if (active) gold else foam.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    item.description,
                    color = if (active) foam.copy(alpha = 0.70f) else foam.copy(alpha = 0.50f),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 3.dp)
                )
                // packPurchased is checked first, so a bought pack shows the pack label even when
                // active is also true. From ArsenalScreen, packPurchased true always comes with
                // active true.
                if (packPurchased) {
                    Text(
                        "✓ ВХОДИТ В КУПЛЕННЫЙ ПАК",
                        color = tide,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(top = 5.dp)
                    )
                } else if (active) {
                    // Reached only when the additional weapons are active without the full
                    // purchase, through the progress setting or the debug flag.
                    Text(
                        "✓ ОТКРЫТО В НАСТРОЙКАХ",
                        color = tide,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(top = 5.dp)
                    )
                }
            }
        }
    }
}

// Локальная проверка формата email перед передачей в Robokassa.
private fun isValidArsenalEmail(value: String): Boolean {
    return Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$").matches(value)
}
